/*
 * Downloads a linked file into an account's asset ledger on one background thread and reports the
 * outcome with toasts. start() records the account's current cancel epoch and queues the work. The
 * worker follows redirects itself, copies the body through AssetLedger.importCopy, and checks
 * available() at each step. cancel() raises an account's epoch and drops its live connection, and
 * close() stops everything; both read the volatile connection fields that the worker sets for each
 * request and clears in its finally block.
 */
package com.daltano.chatgpt.profiles;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class AssetDownloads {
    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Per-account cancel counters. A download remembers the value it started under and stops once
     * cancel() has raised it.
     */
    private final ConcurrentHashMap<String, AtomicInteger> epochs = new ConcurrentHashMap<>();
    /**
     * Only one connection is live at a time, because the single-thread executor runs queued
     * downloads one after another.
     */
    private volatile HttpURLConnection connection;
    private volatile String connectionAccount;
    private volatile boolean closed;
    AssetDownloads(Context context) { this.context = context.getApplicationContext(); }
    private int epoch(String account) { return epochs.computeIfAbsent(account, ignored -> new AtomicInteger()).get(); }
    private boolean available(String account, int expected) {
        // A download proceeds only while this object is open, no cancel has happened for its
        // account since it began, shutdownNow() has not interrupted the worker, and WorkspaceFiles
        // still reports the account in the files directory.
        return !closed && epoch(account) == expected && !Thread.currentThread().isInterrupted() &&
                WorkspaceFiles.contains(context.getFilesDir(), account);
    }
    void start(WebView owner, String account, String accountName, String first, String userAgent,
               String disposition, String mime) {
        if (closed || !NavigationPolicy.https(first)) {
            notice("当前资产归档支持 HTTPS 下载；此链接暂不支持");
            return;
        }
        // The cookie manager is taken from the owner WebView's profile on the calling thread, so
        // every hop sends that profile's cookies.
        CookieManager cookies = WebViewCompat.getProfile(owner).getCookieManager();
        int expected = epoch(account);
        String name = URLUtil.guessFileName(first, disposition, mime);
        notice(accountName + " · 正在下载到资产库…");
        executor.execute(() -> {
            String location = first;
            try {
                // Redirects are followed manually so each hop is checked again for HTTPS and
                // cancel and gets its own cookies. Counts 0 through 5 allow six requests, after
                // which the loop ends with the incomplete notice.
                for (int redirects = 0; redirects <= 5; redirects++) {
                    if (!available(account, expected) || !NavigationPolicy.https(location)) throw new IOException("下载已取消");
                    HttpURLConnection next = (HttpURLConnection) new URL(location).openConnection();
                    connection = next;
                    connectionAccount = account;
                    try {
                        next.setConnectTimeout(20_000);
                        next.setReadTimeout(30_000);
                        next.setInstanceFollowRedirects(false);
                        next.setRequestProperty("User-Agent", userAgent);
                        String cookie = cookies.getCookie(location);
                        if (cookie != null) next.setRequestProperty("Cookie", cookie);
                        int status = next.getResponseCode();
                        if (status >= 300 && status < 400) {
                            String target = next.getHeaderField("Location");
                            if (target == null) throw new IOException("重定向缺少目标");
                            // A relative Location such as ../b is resolved against the current URL
                            // before the next hop.
                            location = new URL(new URL(location), target).toString();
                            continue;
                        }
                        if (status != HttpURLConnection.HTTP_OK || next.getContentLengthLong() > AssetLedger.MAX_FILE)
                            throw new IOException("下载响应无效或文件过大");
                        if (!available(account, expected)) throw new IOException("下载已取消");
                        AssetLedger ledger = new AssetLedger(context.getFilesDir(), account);
                        try (InputStream source = next.getInputStream();
                             InputStream conditioned = new FilterInputStream(source) {
                                 @Override
                                 public int read(byte[] b, int off, int len) throws IOException {
                                     // Checking on every chunk read lets a cancel or close stop a
                                     // copy already in progress instead of waiting for the body to
                                     // end.
                                     if (closed || epoch(account) != expected || Thread.currentThread().isInterrupted())
                                         throw new InterruptedIOException("下载已取消");
                                     return super.read(b, off, len);
                                 }
                             }) {
                            ledger.importCopy(conditioned, name, mime, "download", null,
                                    () -> available(account, expected));
                        }
                        notice(accountName + " · 文件已归档，可从账号菜单打开资产库");
                        return;
                    } finally {
                        // Clearing the shared fields after each request keeps cancel() and close()
                        // from disconnecting a request that has already finished.
                        next.disconnect();
                        connection = null;
                        connectionAccount = null;
                    }
                }
                notice("下载未完成，请重新下载");
            } catch (Exception ignored) {
                notice("下载失败或已取消。原网页和其他账号文件保持不变。");
            }
        });
    }
    void cancel(String account) {
        // Raising the epoch first makes the worker fail its next available() or read check, even
        // when no connection for this account is open yet.
        epochs.computeIfAbsent(account, ignored -> new AtomicInteger()).incrementAndGet();
        // The connection is read before its account: the worker publishes the account after the
        // connection and clears both between downloads, so a match never names a later download.
        HttpURLConnection current = connection;
        if (account.equals(connectionAccount) && current != null) current.disconnect();
    }
    void close() {
        closed = true;
        // shutdownNow() interrupts the running worker and drops queued downloads. The interrupt
        // flag is one of the conditions that both available() and the read filter test.
        executor.shutdownNow();
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }
    private void notice(String text) {
        // Toasts must be shown on the main thread, so notices from the worker are posted there,
        // and any that run after close() are dropped.
        new Handler(Looper.getMainLooper()).post(() -> { if (!closed) Toast.makeText(context, text, Toast.LENGTH_LONG).show(); });
    }
}
