package com.rensavik.gdprconsentauditor;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * Styles the hyper-link and clicking events for the links in the text. Sets text color and removes
 * underline.
 */

public abstract class LinkSpan extends ClickableSpan {
    private final int linkColor;

    /**
     * Simple constructor that stores the color value for hyper-link.
     */
    public LinkSpan() {
        super();
       // Parsed once per span rather than on every redraw.
       linkColor = Color.parseColor("#5586FF");
    }

    /**
     * Overrides the existing ClickableSpan text's update method.
     * @param ds decides the text style.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        // super applies the default link color and underline, and both are overridden next.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        ds.setColor(linkColor);
    }
}
