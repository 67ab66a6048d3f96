// Stand-in for what a phone's WebView does and Robolectric's ShadowWebView does not: it hands
// androidx.webkit the support-library glue (stubs/org/chromium/support_lib_glue), reports every
// load as a successful one (ShadowWebView's page-load client callbacks, then progress 100), takes
// the size and place its parent gives it, takes touches as a page does, keeps the text that an
// input connection commits to the page, keeps every script the app evaluates until the test
// (playing the page) answers it, and lets the page change its own address as history.pushState
// does. Nothing is fetched, rendered or run. Compiled for the tests and the start only.
package host;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

@Implements(WebView.class)
public class ShadowHostWebView extends ShadowWebView {
    @RealObject private WebView real;
    private int progress;
    private String pageUrl;
    private final List<Object[]> asked = new ArrayList<>();
    private final Editable typed = new SpannableStringBuilder();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowHostWebView.class.getClassLoader();
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        pageUrl = null;
        reportLoad(() -> super.loadUrl(url));
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
        reportLoad(() -> super.loadDataWithBaseURL(base, data, mime, encoding, history));
    }

    /** Every load succeeds: ShadowWebView's client callbacks run, then the progress reaches 100. */
    private void reportLoad(Runnable load) {
        progress = 10;
        performSuccessfulPageLoadClientCallbacks();
        load.run();
        new Handler(Looper.getMainLooper()).post(() -> progress = 100);
    }

    @Implementation
    protected int getProgress() { return progress; }

    /** Nothing is drawn here, so there is no document to record. */
    @Implementation
    protected static void enableSlowWholeDocumentDraw() { }

    @Implementation
    @Override
    protected String getUrl() { return pageUrl != null ? pageUrl : super.getUrl(); }

    /** The page moves to another address of its own document, as history.pushState does. */
    public void pushState(String url) {
        pageUrl = url;
        if (getWebViewClient() != null) getWebViewClient().doUpdateVisitedHistory(real, url, false);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null) asked.add(new Object[] {script, callback});
    }

    /** Whether an unanswered script holds this text. */
    public boolean asked(String fragment) {
        return asked.stream().anyMatch(entry -> ((String) entry[0]).contains(fragment));
    }

    /** Answers the oldest unanswered script that holds this text, with the page's JSON result. */
    @SuppressWarnings("unchecked")
    public String answer(String fragment, String json) {
        for (Object[] entry : asked) {
            if (!((String) entry[0]).contains(fragment)) continue;
            asked.remove(entry);
            ((ValueCallback<String>) entry[1]).onReceiveValue(json);
            return (String) entry[0];
        }
        throw new IllegalStateException("the page was not asked " + fragment);
    }

    @Implementation
    protected float getScale() { return real.getResources().getDisplayMetrics().density; }

    /** Takes the size its parent offers, as a page fills its WebView. */
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
                ClassParameter.from(int.class, View.getDefaultSize(0, widthSpec)),
                ClassParameter.from(int.class, View.getDefaultSize(0, heightSpec)));
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return Reflector.reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
    }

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
