/*
 * Holds WebViews per tab id in one process-wide instance so pages outlive the activity that shows
 * them. Parallel maps keyed by tab id carry each tab's account, storage, popup owner, load epoch,
 * thumbnail and close deadline, and destroy clears them together. MainActivity calls attach to
 * take ownership and detach to give it up. On detach each view is moved onto the application
 * context and given minimal clients that keep logging and save URL and title to disk. Lifecycle
 * callbacks count started activities, which with KeepaliveService decide whether RetainedWebView
 * tabs keep executing.
 */
package com.daltano.chatgpt.profiles;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class BrowserMemory {
    private static BrowserMemory instance;
    final Context context;
    /**
     * Weak, so holding the owner does not stop a finished activity from being collected.
     */
    private WeakReference<MainActivity> owner = new WeakReference<>(null);
    final Map<String, WebView> views = new LinkedHashMap<>();
    final Map<String, String> accounts = new HashMap<>();
    final Map<String, String> storage = new HashMap<>();
    final Map<String, String> popupOwners = new HashMap<>();
    final Map<String, Long> epochs = new HashMap<>();
    /**
     * Access order is on, so iteration runs from least to most recently used thumbnail.
     */
    final LinkedHashMap<String, Bitmap> thumbnails = new LinkedHashMap<>(24, .75f, true);
    final Map<String, Long> thumbnailTimes = new HashMap<>();
    /**
     * Tab id to a SystemClock.elapsedRealtime deadline; insertion order lets pruneRecent evict the
     * oldest entry first.
     */
    final LinkedHashMap<String, Long> recentClosed = new LinkedHashMap<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys, so activities that are collected fall out of the set.
     */
    private final Set<Activity> visibleActivities = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * One shared Runnable, so removeCallbacks cancels exactly the pending prune.
     */
    private final Runnable recentPruner = this::pruneRecent;
    PageRecoveryManager recovery;
    DownloadHelper downloads;
    AssetDownloads assetDownloads;
    final BrowserDiagnostics diagnostics;

    static synchronized BrowserMemory get(Context context) {
        // Stores the application context, which the constructor relies on when it casts to
        // Application, and so that no activity is kept alive by the singleton.
        if (instance == null) instance = new BrowserMemory(context.getApplicationContext());
        return instance;
    }

    private BrowserMemory(Context context) {
        this.context = context;
        diagnostics = new BrowserDiagnostics(context.getFilesDir());
        // Logged once per process, because the instance is built only once.
        diagnostics.event("process-start", null, null, null);
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Every start or stop changes the visible set and re-applies the execution policy to
            // all tabs.
            @Override public void onActivityStarted(Activity activity) {
                visibleActivities.add(activity); refreshExecutionPolicy(); }
            @Override public void onActivityStopped(Activity activity) {
                visibleActivities.remove(activity); refreshExecutionPolicy(); }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
        try {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                        @Override public void onAvailable(Network network) {
                            diagnostics.event("network-available", null, null, null); }
                        @Override public void onLost(Network network) {
                            diagnostics.event("network-lost", null, null, null); }
                    });
        } catch (RuntimeException ignored) {}
    }

    MainActivity owner() { return owner.get(); }
    void attach(MainActivity activity) {
        owner = new WeakReference<>(activity);
        if (recovery != null) recovery.attach(activity);
        if (downloads != null) downloads.attach(activity);
    }
    /**
     * Execution is retained while any activity is started or the keepalive service runs.
     */
    boolean retainsExecution() { return !visibleActivities.isEmpty() || KeepaliveService.running(); }
    /**
     * Iterates a copy of the entries; tabs waiting in recentClosed never retain execution, even
     * when retention is allowed.
     */
    void refreshExecutionPolicy() {
        boolean retain = retainsExecution();
        for (Map.Entry<String, WebView> entry : new ArrayList<>(views.entrySet()))
            if (entry.getValue() instanceof RetainedWebView)
                ((RetainedWebView) entry.getValue())
                        .retainExecution(retain && !recentClosed.containsKey(entry.getKey()));
    }
    void register(String tabId, String accountId, String storageId, WebView view) {
        views.put(tabId, view); accounts.put(tabId, accountId); storage.put(tabId, storageId);
        // Re-registering a tab id replaces its view but keeps its existing epoch.
        epochs.putIfAbsent(tabId, 0L);
        if (view instanceof RetainedWebView) ((RetainedWebView) view).retainExecution(retainsExecution());
    }

    void detach(MainActivity activity) {
        // An activity that is no longer the owner cannot detach the newer one.
        if (owner() != activity) return;
        owner.clear();
        if (recovery != null) recovery.attach(null);
        if (downloads != null) downloads.attach(null);
        for (Map.Entry<String, WebView> entry : new ArrayList<>(views.entrySet())) {
            final String tab = entry.getKey(), account = accounts.get(tab);
            WebView view = entry.getValue();
            // Removed from the layout and rebased onto the application context so the view no
            // longer references the activity.
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            if (view.getContext() instanceof MutableContextWrapper)
                ((MutableContextWrapper) view.getContext()).setBaseContext(context);
            view.setOnTouchListener(null);
            view.setDownloadListener(null);
            view.setWebChromeClient(new WebChromeClient() {
                @Override public void onReceivedTitle(WebView webView, String title) {
                    remember(account, tab, null, title);
                }
            });
            view.setWebViewClient(new WebViewClient() {
                @Override public void onPageStarted(WebView webView, String url, Bitmap icon) {
                    // Counts page starts per tab, for example 0 becomes 1 on the first load after
                    // detach.
                    epochs.put(tab, epochs.getOrDefault(tab, 0L) + 1);
                    if (recovery != null) recovery.navigating(webView);
                    diagnostics.event("page-load", account, tab, null);
                }
                @Override public void onPageFinished(WebView webView, String url) {
                    remember(account, tab, url, null);
                }
                @Override public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
                    remember(account, tab, url, null);
                }
                @Override public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                    // Only URLs that NavigationPolicy.internal accepts load in the view; the rest
                    // are cancelled with no further handling while detached.
                    return !NavigationPolicy.internal(request.getUrl().toString());
                }
                @Override public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                    diagnostics.event(detail.didCrash() ? "renderer-crash" : "renderer-reclaimed", account, tab,
                            "priority:" + detail.rendererPriorityAtExit());
                    // Returning true tells WebView the loss was handled; the view cannot be used
                    // again, so the tab is torn down.
                    destroy(tab);
                    return true;
                }
                @Override public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                    // Refuses the connection rather than continuing past the certificate error.
                    handler.cancel();
                    diagnostics.event("ssl-error", account, tab, null);
                }
                @Override public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                    // Null lets WebView load the request itself.
                    return null;
                }
            });
        }
    }

    private void remember(String accountId, String tabId, String url, String title) {
        // Writes only while no activity owns the tabs. Each call loads the whole state from disk,
        // updates the matching tab and saves only if something changed.
        if (owner() != null) return;
        try {
            StateStore store = new StateStore(context.getFilesDir());
            WorkspaceState state = store.load();
            for (WorkspaceState.Tab tab : state.find(accountId).tabs) if (tab.id.equals(tabId)) {
                boolean changed = false;
                if (url != null && !tab.url.equals(NavigationPolicy.restorable(url))) {
                    tab.url = NavigationPolicy.restorable(url); changed = true;
                }
                // User-set titles are kept; others take the first 120 characters, so a
                // 150-character title is cut to 120.
                if (!tab.customTitle && title != null && !title.trim().isEmpty() &&
                        !tab.title.equals(title.substring(0, Math.min(120, title.length())))) {
                    tab.title = title.substring(0, Math.min(120, title.length())); changed = true;
                }
                if (changed) store.save(state);
                return;
            }
        } catch (Exception ignored) {}
    }

    void destroy(String tabId) {
        WebView view = views.remove(tabId);
        accounts.remove(tabId); storage.remove(tabId); epochs.remove(tabId);
        // Clears every per-tab map, so a reused tab id starts fresh.
        popupOwners.remove(tabId); recentClosed.remove(tabId); thumbnails.remove(tabId); thumbnailTimes.remove(tabId);
        if (view != null) {
            // Unbound from recovery before the view is destroyed.
            if (recovery != null) recovery.unbind(view);
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            view.stopLoading(); view.destroy();
        }
    }
    void pruneRecent() {
        handler.removeCallbacks(recentPruner);
        long now = SystemClock.elapsedRealtime();
        // Destroys every tab whose deadline has passed, then keeps at most 5 by evicting the
        // oldest inserted.
        for (String id : new ArrayList<>(recentClosed.keySet()))
            if (recentClosed.get(id) <= now) destroy(id);
        while (recentClosed.size() > 5) destroy(recentClosed.keySet().iterator().next());
        // Reschedules for the nearest deadline, at least 1 ms away; with now 1000 and deadlines
        // 1500 and 3000 it runs again in 500 ms.
        if (!recentClosed.isEmpty()) handler.postDelayed(recentPruner,
                Math.max(1, Collections.min(recentClosed.values()) - now));
    }
    void clear() {
        handler.removeCallbacks(recentPruner);
        // Recovery is closed and nulled first, so the destroy loop skips unbinding from it.
        if (recovery != null) { recovery.close(); recovery = null; }
        for (String tab : new ArrayList<>(views.keySet())) destroy(tab);
        if (assetDownloads != null) { assetDownloads.close(); assetDownloads = null; }
        if (downloads != null) { downloads.close(); downloads = null; }
        owner.clear();
    }
}
