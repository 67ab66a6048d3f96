/*
 * Loads the given HTML into a WebView with JavaScript, file access, content access and network
 * loads turned off. It installs a client that cancels every navigation and answers every request
 * with an empty text body. At most one of loaded or failed is called: whichever comes first, a
 * page finish or a main-frame error.
 */
package com.daltano.chatgpt.profiles;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.function.Consumer;

/**
 * Shows static HTML with scripts, file access and the network off. Every sub-resource gets an
 * empty answer and no navigation leaves the document.
 */
final class OfflineHtml {
    private OfflineHtml() {}

    static void load(WebView web, String html, Runnable loaded, Consumer<String> failed) {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setBlockNetworkImage(true);
        web.setWebViewClient(new WebViewClient() {
            // Shared by both callbacks, so the first of finish or error wins.
            private boolean done;

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, including link clicks.
                return true;
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request gets an empty text/plain response, so no image, stylesheet or
                // other resource is fetched.
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }

            @Override public void onPageFinished(WebView view, String url) {
                if (done) return;
                done = true;
                loaded.run();
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors on sub-resources are ignored; only a main-frame error counts as a
                // failure.
                if (done || !request.isForMainFrame()) return;
                done = true;
                failed.accept("静态页面无法显示，请导出后查看");
            }
        });
        // Relative addresses in the page resolve against about:blank.
        web.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
    }
}
