package com.rensavik.gdprconsentauditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

/***
 * TextView which allows for a line spacing attribute to be set.
 */

@SuppressLint("AppCompatCustomView")
public class LeadingTextView extends TextView {
    /**
     * Manually sets the line spacing on a TextViews attribute.
     * @param context current activity context
     * @param attrs attributeSet with the customized line spacing attr.
     */
    public LeadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The leading attribute is read from XML; the array must be recycled once it has been
        // read.
        TypedArray styledAttributes = context.obtainStyledAttributes(
                attrs,
                R.styleable.TextViewWithLeading, 0, 0
        );

        if (styledAttributes.hasValue(R.styleable.TextViewWithLeading_leading)) {
            float lineHeight = styledAttributes.getDimension(R.styleable.TextViewWithLeading_leading, 0);
            // Extra spacing is leading minus the font's own line spacing. For example, 24px
            // leading with 19px font spacing adds 5px, and a smaller leading gives a negative
            // value that tightens lines.
            float lineSpacingNumerator = lineHeight - getPaint().getFontMetrics(null);
            setLineSpacing(lineSpacingNumerator, 1);
        }

        styledAttributes.recycle();
    }
}
