/*
 * Holds a `WebView` that can stay running while it is not the page on screen. Three flags drive
 * `updatePresentation`: whether execution is retained, whether this page is selected, and whether
 * input is blocked. Together they set alpha, enabled state, focus, accessibility and visibility.
 * While execution is retained, the view is told its window is visible whatever the real window
 * visibility is.
 */
package com.daltano.chatgpt.profiles;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

final class RetainedWebView extends WebView {
    private boolean executionRetained;
    private boolean selected;
    private boolean inputBlocked;
    RetainedWebView(Context context) { super(context); }
    void retainExecution(boolean retain) {
        if (executionRetained == retain) return;
        executionRetained = retain;
        updatePresentation();
        // On release, the real window visibility is reported again.
        super.onWindowVisibilityChanged(retain ? VISIBLE : getWindowVisibility());
    }
    void selectPage(boolean selectedPage) {
        if (selected == selectedPage) return;
        selected = selectedPage;
        updatePresentation();
    }
    void blockInput(boolean block) {
        if (inputBlocked == block) return;
        inputBlocked = block;
        updatePresentation();
    }
    private void updatePresentation() {
        setAlpha(selected ? 1f : 0f);
        setEnabled(selected && !inputBlocked);
        setFocusable(selected && !inputBlocked);
        setFocusableInTouchMode(selected && !inputBlocked);
        setImportantForAccessibility(selected && !inputBlocked ?
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO :
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // An unselected but retained view stays `VISIBLE` at alpha 0. It is hidden from the eye
        // but still part of layout and drawing.
        super.setVisibility(selected || executionRetained ? VISIBLE : INVISIBLE);
    }
    @Override protected void onWindowVisibilityChanged(int v) {
        super.onWindowVisibilityChanged(executionRetained ? VISIBLE : v);
    }
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch events are dropped and reported as not handled unless the page is selected and
        // input is not blocked.
        return selected && !inputBlocked && super.dispatchTouchEvent(ev);
    }
    @Override public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        return selected && !inputBlocked && super.dispatchGenericMotionEvent(ev);
    }
    @Override public boolean dispatchKeyEvent(KeyEvent ev) {
        return selected && !inputBlocked && super.dispatchKeyEvent(ev);
    }
}
