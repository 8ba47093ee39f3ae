/*
 * Copies the speed-dial palette from an array resource into plain ints, one per entry. An entry
 * that is not a colour reads as 0, and the TypedArray is recycled once copied.
 */
package com.rensavik.sfbrowserl.speed_dial;

import android.content.Context;
import android.content.res.TypedArray;

import com.rensavik.sfbrowserl.R;

/**
 * The colours the speed-dial colour picker offers.
 */
public class ColorPalette {

    public static class Defaults {
        public static int[] colors(Context context) {
            TypedArray palette = context.getResources().obtainTypedArray(R.array.speed_dial_palette);
            int[] colors = new int[palette.length()];
            for (int i = 0; i != colors.length; i++) {
                colors[i] = palette.getColor(i, 0);
            }
            palette.recycle();
            return colors;
        }
    }
}
