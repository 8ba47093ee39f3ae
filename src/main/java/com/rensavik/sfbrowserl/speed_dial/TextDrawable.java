/*
 * Builds circular letter tiles as Drawables. getInstance creates the one shared factory lazily and
 * without locking. createDrawable returns a new tile on each call, each tile holds its own two
 * paints, and the circle and text size are computed from the bounds at draw time.
 */
package com.rensavik.sfbrowserl.speed_dial;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Letter tiles for user-defined speed dials: a filled circle with the text centred on it.
 */
public class TextDrawable {
    private static TextDrawable instance;

    public static TextDrawable getInstance() {
        if (instance == null) {
            instance = new TextDrawable();
        }
        return instance;
    }

    public Drawable createDrawable(String text, int color) {
        return new LetterTile(text, color);
    }

    private static class LetterTile extends Drawable {
        private final String text;
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LetterTile(String text, int color) {
            this.text = text;
            circlePaint.setColor(color);
            // Dark text on light circles (the defaults include white), white text on dark ones.
            int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
            textPaint.setColor(luminance > 160 ? Color.DKGRAY : Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The circle fits the shorter side, so 100 x 80 bounds give a radius of 40 and a text
            // size of 40 px.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, circlePaint);
            textPaint.setTextSize(radius);
            // ascent is negative, so half of descent plus ascent is the distance from the glyphs'
            // middle to the baseline. Subtracting it centres the text vertically.
            canvas.drawText(text, bounds.exactCenterX(),
                    bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            circlePaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            circlePaint.setColorFilter(colorFilter);
            textPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as TRANSLUCENT because the corners outside the circle stay transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
