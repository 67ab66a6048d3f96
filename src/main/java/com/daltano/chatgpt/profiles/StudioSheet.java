/*
 * Builds a dialog shaped as a white rounded sheet. The header holds a title, an optional subtitle
 * and a dismiss button; below it come a scrolling body and a footer. Callers fill the body through
 * row and the footer through action, both of which rely on the text and button helpers for
 * styling. The footer stays hidden until the first action is added. show places the window after
 * it appears: a full-width bottom sheet on narrow screens, or a 420dp panel at the right edge on
 * screens at least 600dp wide.
 */
package com.daltano.chatgpt.profiles;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class StudioSheet extends Dialog {
    final LinearLayout body;
    final LinearLayout footer;
    private final Context context;

    StudioSheet(Context context, String title, String subtitle) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        LinearLayout root = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The height is capped at 90% of the display, with AT_MOST so short content can
                // stay shorter. With a 2000 px display the cap is 1800: a parent offer of 2400
                // becomes 1800, and an offer of 1500 stays 1500. When the offered size is 0, as
                // under UNSPECIFIED, the cap itself is used.
                int available = View.MeasureSpec.getSize(heightMeasureSpec);
                int maximum = Math.round(getResources().getDisplayMetrics().heightPixels * 0.9f);
                super.onMeasure(
                    widthMeasureSpec,
                    View.MeasureSpec.makeMeasureSpec(
                        Math.min(available > 0 ? available : maximum, maximum),
                        View.MeasureSpec.AT_MOST
                    )
                );
            }
        };
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(shape(Color.WHITE, 20));
        // Only the bottom is padded; the header and footer supply their own side and top spacing.
        root.setPadding(0, 0, 0, dp(12));
        // Keep long content from painting over the rounded sheet corners.
        root.setClipToOutline(true);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.TOP);
        header.setPadding(dp(20), dp(20), dp(12), dp(14));
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView heading = text(title, 19);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(heading);
        // The subtitle must not be null; an empty string simply omits the second line.
        if (!subtitle.isEmpty()) {
            TextView status = text(subtitle, 13);
            StudioTypography.meta(status);
            status.setPadding(0, dp(5), 0, 0);
            titles.addView(status);
        }
        // Zero width with weight 1 gives the titles all the space left over, so the dismiss button
        // keeps its own width at the right edge.
        header.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button done = button("完成", false);
        done.setContentDescription("关闭弹层");
        done.setOnClickListener(view -> dismiss());
        header.addView(done, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), 0, dp(20), dp(16));
        scroll.addView(body);
        // Weight 1 inside the height-capped root lets the scroll area give up space when content
        // is long. The header and footer keep their wrapped heights, and only the body scrolls.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1));
        footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(20), dp(10), dp(20), dp(6));
        root.addView(footer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The footer stays hidden until action adds the first button, so a sheet without actions
        // shows no empty footer padding.
        footer.setVisibility(View.GONE);
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            // Transparent window background so the rounded sheet corners show.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.24f);
            // ADJUST_RESIZE shrinks the window when the keyboard opens. ALWAYS_HIDDEN keeps the
            // keyboard from opening on its own when the sheet appears.
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            );
        }
    }

    /**
     * Placement is recomputed on every show, after super.show has set up the window, so a sheet
     * shown again after a configuration change picks up the current screen width.
     */
    @Override public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            boolean tablet = context.getResources().getConfiguration().screenWidthDp >= 600;
            // Phones use a bottom sheet; large screens use a side sheet.
            window.setGravity(tablet ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.BOTTOM);
            window.setLayout(tablet ? dp(420) : MATCH_PARENT, WRAP_CONTENT);
            // On API 30 and above, window content is kept inside the system bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(true);
        }
    }

    /**
     * Sizes under 13sp are raised to 13 by StudioTypography.text.
     */
    TextView text(String value, int size) {
        TextView view = new TextView(context);
        view.setText(value);
        StudioTypography.text(view, size);
        view.setTextColor(StudioTypography.INK);
        return view;
    }

    /**
     * Secondary buttons keep the shared color list, which uses ink when enabled and muted when
     * disabled. Primary buttons get a plain white text color on an ink background, replacing that
     * list.
     */
    Button button(String value, boolean primary) {
        Button view = new Button(context);
        StudioTypography.button(view);
        view.setText(value);
        view.setBackground(shape(primary ? StudioTypography.INK : 0xfff4f4f4, 12));
        if (primary) view.setTextColor(Color.WHITE);
        return view;
    }

    /**
     * Each call appends one full-width button with an 8dp top margin, so buttons appear in call
     * order. The first call makes the footer visible.
     */
    void action(String label, boolean primary, Runnable handler) {
        footer.setVisibility(View.VISIBLE);
        Button button = button(label, primary);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        parameters.topMargin = dp(8);
        footer.addView(button, parameters);
        button.setOnClickListener(view -> handler.run());
    }

    /**
     * The row is appended to the body and also returned so the caller can adjust it. An empty icon
     * name leaves out the 22dp image; an unrecognised name draws StudioIcon's dots. The minimum
     * height follows the shared control height, so it grows with the font scale.
     */
    LinearLayout row(String label, String subtitle, String icon, Runnable handler) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(14), 0, dp(14));
        row.setMinimumHeight(StudioTypography.controlHeight(context));
        row.setClickable(true);
        row.setFocusable(true);
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        if (!icon.isEmpty()) {
            ImageView image = new ImageView(context);
            image.setImageDrawable(new StudioIcon(icon));
            LinearLayout.LayoutParams imageParameters = new LinearLayout.LayoutParams(dp(22), dp(22));
            imageParameters.rightMargin = dp(12);
            row.addView(image, imageParameters);
        }
        LinearLayout stack = new LinearLayout(context);
        stack.setOrientation(LinearLayout.VERTICAL);
        stack.addView(text(label, 15));
        if (!subtitle.isEmpty()) {
            TextView detail = text(subtitle, 13);
            StudioTypography.meta(detail);
            detail.setPadding(0, dp(4), 0, 0);
            stack.addView(detail);
        }
        row.addView(stack, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        body.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        row.setOnClickListener(view -> handler.run());
        return row;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    /**
     * Rounds to whole pixels through the shared density conversion.
     */
    private int dp(int value) { return StudioTypography.dp(context, value); }
}
