/*
 * Draws a filled #4285F4 triangle in the view's top-right area, anchored at half width on the top
 * edge.
 */
package com.rensavik.sfbrowserl.speed_dial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class TriangleShapeView extends View {

    public TriangleShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = (this.getWidth() / 2);
        // Height also comes from getWidth: a view 100 wide gives (50,0), (100,0), (100,50),
        // whatever its height.
        int height = (this.getWidth() / 2);

        Path path = new Path();
        path.moveTo(width, 0);
        path.lineTo(width * 2, 0);
        path.lineTo(width * 2, height);
        path.lineTo(width, 0);
        path.close();

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#4285F4"));

        canvas.drawPath(path, paint);
    }
}
