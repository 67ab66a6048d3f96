/*
 * Draws small line icons chosen by name on a 24 by 24 design grid that is stretched to the
 * drawable's bounds. draw maps the grid onto the bounds, and the switch picks the strokes. Any
 * name not listed falls through to a row of three filled dots. One shared stroke paint serves
 * every shape, so alpha and color filters set on the drawable apply to all of them.
 */
package com.daltano.chatgpt.profiles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class StudioIcon extends Drawable {
    private final String name;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();

    StudioIcon(String name) {
        this.name = name;
        paint.setColor(Color.rgb(23, 23, 23));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Values are read as x,y pairs: the first pair starts the path and each later pair adds a
     * straight segment, so the call needs an even count of at least two. The single Path is reset
     * and reused on every call.
     */
    private void path(Canvas canvas, float... points) {
        shape.reset();
        shape.moveTo(points[0], points[1]);
        for (int index = 2; index < points.length; index += 2) shape.lineTo(points[index], points[index + 1]);
        canvas.drawPath(shape, paint);
    }

    @Override public void draw(Canvas canvas) {
        canvas.save();
        // Translating and then scaling maps grid units onto the bounds. For 48 by 48 bounds the
        // scale is 2, so the point (12,5) lands at left+24, top+10, and the 1.8 stroke is drawn
        // 3.6 pixels wide.
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        switch (name) {
            case "back": path(canvas, 14, 5, 7, 12, 14, 19); break;
            case "plus": path(canvas, 12, 5, 12, 19); path(canvas, 5, 12, 19, 12); break;
            case "search": canvas.drawCircle(10, 10, 6, paint); path(canvas, 15, 15, 20, 20); break;
            case "chat": path(canvas, 3,4, 21,4, 21,17, 9,17, 4,21, 4,17, 3,17, 3,4); path(canvas, 7,9, 17,9); break;
            case "assets": path(canvas, 3,7, 12,3, 21,7, 21,19, 12,22, 3,19, 3,7, 12,11, 21,7); path(canvas, 12,11, 12,22); break;
            case "pin": path(canvas, 8,4, 16,4, 15,11, 18,14, 6,14, 9,11, 8,4); path(canvas, 12,14, 12,21); break;
            case "history":
                // Android measures angles clockwise from the positive x axis, so starting at 210
                // and sweeping 310 degrees leaves a 50 degree gap. Passing false for useCenter
                // draws an open arc with no wedge.
                canvas.drawArc(3,3,21,21,210,310,false,paint);
                path(canvas, 3,4, 3,11, 10,11); path(canvas, 12,7, 12,12, 15,14); break;
            case "file": path(canvas, 5,3, 14,3, 19,8, 19,21, 5,21, 5,3); path(canvas, 14,3, 14,9, 19,9); path(canvas, 8,14, 16,14); break;
            // The oval spans y 13 to 27, but only its upper half (180 to 360 degrees) is drawn.
            // The shoulders therefore end at y 20, inside the grid.
            case "account": canvas.drawCircle(12,8,4,paint); canvas.drawArc(4,13,20,27,180,180,false,paint); break;
            case "folder": path(canvas, 3,5, 10,5, 12,8, 21,8, 21,20, 3,20, 3,5); break;
            case "close": path(canvas,7,7,17,17); path(canvas,7,17,17,7); break;
            case "check": path(canvas,5,12, 9,16, 19,6); break;
            case "edit": path(canvas,15,3, 21,9, 9,21, 3,21, 3,15, 15,3); break;
            case "spark": path(canvas,12,3, 15,9, 21,12, 15,15, 12,21, 9,15, 3,12, 9,9, 12,3); break;
            case "chevron": path(canvas,7,10, 12,15, 17,10); break;
            // The style is set back to STROKE afterwards because the paint is shared with every
            // later draw.
            default: paint.setStyle(Paint.Style.FILL); canvas.drawCircle(5,12,1.6f,paint); canvas.drawCircle(12,12,1.6f,paint); canvas.drawCircle(19,12,1.6f,paint); paint.setStyle(Paint.Style.STROKE); break;
        }
        // Restoring undoes the translate and scale, so the caller's canvas is left as it was
        // given.
        canvas.restore();
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * The drawable reports TRANSLUCENT because only the strokes are painted and everything else
     * stays transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * At this intrinsic size, the scale in draw is exactly 1.
     */
    @Override public int getIntrinsicWidth() { return 24; }
    @Override public int getIntrinsicHeight() { return 24; }
}
