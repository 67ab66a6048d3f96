/*
 * Holds the shared text colors, a 13sp floor on text sizes, button styling, and control heights
 * that grow with the user's font scale. StudioSheet and its rows call these helpers so every view
 * is sized the same way.
 */
package com.daltano.chatgpt.profiles;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

final class StudioTypography {
    static final int INK = 0xff202020, MUTED = 0xff606060;

    private StudioTypography() {}

    /**
     * Sizes below 13sp are raised to 13, so a request for 11 yields 13.
     */
    static void text(TextView view, int sp) { view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(13, sp)); }

    static void meta(TextView view) { text(view, 13); view.setTextColor(MUTED); }

    static void button(Button button) {
        text(button, 14);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinHeight(controlHeight(button.getContext()));
        button.setPadding(dp(button.getContext(), 12), dp(button.getContext(), 8),
            dp(button.getContext(), 12), dp(button.getContext(), 8));
        // A ColorStateList uses the first state set that matches: the negated enabled attribute
        // matches disabled buttons, and the empty set matches everything else.
        button.setTextColor(new ColorStateList(new int[][]{
            new int[]{-android.R.attr.state_enabled}, new int[0]}, new int[]{MUTED, INK}));
    }

    /**
     * At density 2 and font scale 1, 14sp is 28 px; 28 × 1.45 = 40.6, rounded up to 41, plus 40 px
     * padding gives 81, so the 96 px minimum wins. At font scale 2 the result is 82 + 40 = 122,
     * which exceeds the minimum.
     */
    static int controlHeight(Context context) { return lineBox(context, 14, 1, 20, 48); }

    // Sharing one line-box calculation prevents fixed control heights from
    // becoming too small when the user selects a larger font scale.
    static int lineBox(Context context, int sp, int lines, int paddingDp, int minimumDp) {
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
            context.getResources().getDisplayMetrics());
        return Math.max(dp(context, minimumDp), (int) Math.ceil(pixels * 1.45f * lines)
            + dp(context, paddingDp));
    }

    static int dp(Context context, int value) {
        // Rounds to the nearest pixel, so 12dp at density 2.75 gives 33.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
