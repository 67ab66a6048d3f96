/*
 * Shows its text centred inside a rounded outline that is always 29 by 28dp and centred in the
 * view, whatever size the view is given.
 */
package com.daltano.chatgpt.profiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.TextView;

final class TabCountButton extends TextView {
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

    TabCountButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.rgb(23, 23, 23));
        setClickable(true);
        setFocusable(true);
        border.setColor(Color.rgb(23, 23, 23));
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(dp(1.6f));
    }

    /**
     * The outline is painted before super.onDraw so the text draws on top of it. In a view smaller
     * than the outline, the outline reaches past the edges.
     */
    @Override protected void onDraw(Canvas canvas) {
        float width = dp(29), height = dp(28);
        float left = (getWidth() - width) / 2f, top = (getHeight() - height) / 2f;
        canvas.drawRoundRect(left, top, left + width, top + height, dp(6), dp(6), border);
        super.onDraw(canvas);
    }

    /**
     * Returns unrounded pixels, unlike StudioTypography.dp, so strokes and corners can be
     * fractional.
     */
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
}
