// Stand-in for what a phone's WebView does and Robolectric's ShadowWebView does not: it hands
// androidx.webkit the support-library glue (stubs/org/chromium/support_lib_glue), reports every
// load as a successful one (ShadowWebView's page-load client callbacks, then progress 100), takes
// touches as a page does and keeps the text that an input connection commits to the page. Nothing
// is fetched or rendered. Compiled for the tests and the start only.
package host;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowHostWebView extends ShadowWebView {
    @RealObject private WebView real;
    private int progress;
    private final Editable typed = new SpannableStringBuilder();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowHostWebView.class.getClassLoader();
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        progress = 10;
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
        new Handler(Looper.getMainLooper()).post(() -> progress = 100);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
        progress = 10;
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(base, data, mime, encoding, history);
        new Handler(Looper.getMainLooper()).post(() -> progress = 100);
    }

    @Implementation
    protected int getProgress() { return progress; }

    @Implementation
    protected float getScale() { return real.getResources().getDisplayMetrics().density; }

    @Implementation(methodName = "onTouchEvent")
    protected boolean takeTouch(MotionEvent event) { return real.isEnabled(); }

    @Implementation
    protected InputConnection onCreateInputConnection(EditorInfo info) {
        return new BaseInputConnection(real, true) {
            @Override public Editable getEditable() { return typed; }
        };
    }

    /** What the page's focused field received through input connections. */
    public String typed() { return typed.toString(); }
}
