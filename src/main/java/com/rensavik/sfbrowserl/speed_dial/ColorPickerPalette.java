/*
 * A TableLayout with only the XML inflation constructor, so it can be declared in layouts; it adds
 * no behavior.
 */
package com.rensavik.sfbrowserl.speed_dial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

public class ColorPickerPalette extends TableLayout {
  public ColorPickerPalette(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
