/*
 * Sends synthetic input to a WebView: tap dispatches a touchscreen down/up pair at a page
 * coordinate, and insert commits text through the view's input connection. Both need the view to
 * be shown and attached to a window.
 */
package com.daltano.chatgpt.profiles;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import java.io.IOException;

final class WebInputs {
    static void tap(WebView webView, double x, double y) throws IOException {
        // Fails with an IOException when the view is hidden or detached, or when a coordinate is
        // NaN or infinite.
        if (!webView.isShown() || webView.getWindowToken() == null || !Double.isFinite(x) || !Double.isFinite(y)) throw new IOException("目标网页不可操作");
        // Page coordinates scaled to view pixels.
        float localX = (float) (x * webView.getScale());
        float localY = (float) (y * webView.getScale());
        // With scale 2, page point (100, 50) becomes (200, 100) pixels; a point outside the view's
        // bounds is rejected.
        if (localX < 0 || localY < 0 || localX >= webView.getWidth() || localY >= webView.getHeight())
            throw new IOException("网页上传控件不在可见区域");
        webView.requestFocus();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, localX, localY, 0);
        down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        try {
            if (!webView.dispatchTouchEvent(down)) throw new IOException("网页未接收上传操作");
        } finally {
            // Recycled in finally, so the event returns to the pool even when dispatch fails.
            down.recycle();
        }
        // It reuses the down time, so the two events form a single gesture.
        MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, localX, localY, 0);
        up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        try {
            if (!webView.dispatchTouchEvent(up)) throw new IOException("网页未接收上传操作");
        } finally {
            up.recycle();
        }
    }

    static boolean insert(WebView webView, String text) {
        if (!webView.isShown() || webView.getWindowToken() == null) return false;
        webView.requestFocus();
        InputConnection connection = webView.onCreateInputConnection(new EditorInfo());
        // newCursorPosition 1 leaves the cursor after the inserted text; the result is false when
        // no connection is available.
        return connection != null && connection.commitText(text, 1);
    }
}
