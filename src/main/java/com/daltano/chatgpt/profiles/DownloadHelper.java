/*
 * Saves an HTTPS download from a WebView into a document the user picks: choose records the
 * request and opens the system save dialog, and onResult, given that dialog's result, downloads on
 * one background thread with the WebView profile's cookies. Only one selection can be pending at a
 * time, and cancelSelection clears it. close stops the worker, aborts the open connection and
 * silences later toasts, while attach rebinds the owning activity, which is held weakly.
 */
package com.daltano.chatgpt.profiles;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DownloadHelper {
    /**
     * Request code the owning activity must route back to onResult.
     */
    static final int REQUEST_SAVE = 11;

    /**
     * Snapshot of one request; the cookie manager comes from the WebView's profile, so the
     * download sends that profile's cookies.
     */
    private static final class Selection {
        final String url, agent;
        final CookieManager cookies;

        Selection(String url, String agent, CookieManager cookies) {
            this.url = url;
            this.agent = agent;
            this.cookies = cookies;
        }
    }

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A weak reference, so the helper does not keep a destroyed activity reachable.
     */
    private WeakReference<Activity> owner;
    private Selection pending;
    /**
     * Set by the worker and read by close on another thread; close disconnects it to break a
     * blocked read.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean closed;

    DownloadHelper(Activity activity) {
        context = activity.getApplicationContext();
        owner = new WeakReference<>(activity);
    }

    void attach(Activity activity) {
        owner = new WeakReference<>(activity);
    }

    /**
     * Refuses when multi-profile WebView is unsupported, the URL is not HTTPS, or a selection is
     * still pending. The suggested file name is guessed from the URL, Content-Disposition and MIME
     * type, and a blank MIME type falls back to application/octet-stream.
     */
    void choose(WebView webView, String url, String agent, String disposition, String mime) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            notifyUser("WebView 独立空间能力不可用");
            return;
        }
        if (!NavigationPolicy.https(url)) {
            notifyUser("当前仅支持 HTTPS 文件下载；blob 文件请在系统浏览器保存。");
            return;
        }
        if (pending != null) {
            notifyUser("请先完成当前文件选择");
            return;
        }
        pending = new Selection(url, agent, WebViewCompat.getProfile(webView).getCookieManager());
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime == null || mime.trim().isEmpty()
                        ? "application/octet-stream" : mime)
                .putExtra(Intent.EXTRA_TITLE,
                        URLUtil.guessFileName(url, disposition, mime));
        try {
            Activity activity = owner.get();
            if (activity == null || activity.isFinishing())
                throw new IllegalStateException("窗口不可用");
            activity.startActivityForResult(intent, REQUEST_SAVE);
        } catch (RuntimeException error) {
            // Clearing pending here keeps a dialog that never opened from blocking later
            // downloads.
            pending = null;
            notifyUser("无法打开文件保存器");
        }
    }

    void cancelSelection() {
        pending = null;
    }

    /**
     * Takes and clears pending before checking the result, so a cancelled dialog also frees the
     * slot; only content: URIs are accepted as destinations.
     */
    void onResult(int result, Intent data) {
        Selection request = pending;
        pending = null;
        if (request == null || result != Activity.RESULT_OK
                || data == null || data.getData() == null)
            return;
        Uri destination = data.getData();
        if (!ContentResolver.SCHEME_CONTENT.equals(destination.getScheme())) return;
        notifyUser("正在下载文件…");
        executor.execute(() -> {
            boolean ok = false;
            try {
                String current = request.url;
                for (int redirect = 0; redirect <= 5; redirect++) {
                    if (closed || Thread.currentThread().isInterrupted()
                            || !NavigationPolicy.https(current))
                        throw new IllegalStateException();
                    HttpURLConnection active = (HttpURLConnection) new URL(current)
                            .openConnection();
                    connection = active;
                    try {
                        active.setConnectTimeout(20_000);
                        active.setReadTimeout(30_000);
                        active.setInstanceFollowRedirects(false);
                        active.setRequestProperty("User-Agent", request.agent);
                        String cookie = request.cookies.getCookie(current);
                        if (cookie != null) active.setRequestProperty("Cookie", cookie);
                        int status = active.getResponseCode();
                        if (status >= 300 && status < 400) {
                            String location = active.getHeaderField("Location");
                            if (location == null) throw new IllegalStateException();
                            current = new URL(new URL(current), location).toString();
                            continue;
                        }
                        if (status != HttpURLConnection.HTTP_OK)
                            throw new IllegalStateException();
                        try (InputStream input = active.getInputStream();
                             OutputStream output = context.getContentResolver()
                                     .openOutputStream(destination, "wt")) {
                            if (output == null) throw new IllegalStateException();
                            byte[] buffer = new byte[32 * 1024];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                if (closed || Thread.currentThread().isInterrupted())
                                    throw new IllegalStateException();
                                output.write(buffer, 0, read);
                            }
                        }
                        ok = true;
                        break;
                    } finally {
                        // Runs on redirects and failures too, so no hop leaves a connection open.
                        active.disconnect();
                        connection = null;
                    }
                }
            } catch (Exception ignored) {
            }
            // Any failure swallowed by the catch above deletes the partly written document; errors
            // from the delete are ignored.
            if (!ok) {
                try {
                    DocumentsContract.deleteDocument(
                            context.getContentResolver(), destination);
                } catch (Exception ignored) {
                }
            }
            notifyUser(ok ? "文件已保存" : "下载失败或已取消，请重试");
        });
    }

    void close() {
        // shutdownNow interrupts the worker, and disconnecting the live connection ends a blocking
        // read that interruption alone may not end.
        closed = true;
        executor.shutdownNow();
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
    }

    private void notifyUser(String message) {
        // Posted to the main looper because the worker thread calls this; closed is checked when
        // the toast runs, so messages queued before close are dropped.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!closed)
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        });
    }
}
