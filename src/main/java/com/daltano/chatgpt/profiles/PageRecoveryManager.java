/*
 * Keeps each WebView's account, storage and tab binding, plus a document counter that goes up on
 * every navigation. When a page becomes ready, its stored record is loaded on the io thread and
 * replayed through the RESTORE script. While the activity is resumed, the shown page is captured
 * through the CAPTURE script and saved every five seconds, and also on pause and on visible. Every
 * asynchronous step checks current() again, so results that arrive after a navigation, an unbind
 * or a change in the activity's validity check are dropped. localDraft answers with a new capture
 * or, if that fails or times out, the stored record.
 */
package com.daltano.chatgpt.profiles;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps each tab's draft and reading position in the encrypted PageRecoveryStore and puts them back
 * when the same address is loaded again. Bindings and callbacks live on the main thread; files are
 * read and written on one background thread.
 */
final class PageRecoveryManager {
    /**
     * Milliseconds between automatic checkpoints.
     */
    private static final long INTERVAL = 5000;
    private static final String COMPOSER = "#prompt-textarea";
    /**
     * Finds the first ancestor of the first message that scrolls vertically and has overflowing
     * content, or else the document's scrolling element.
     */
    private static final String SCROLLER = "(function(){var m=document.querySelector('[data-message-id]');"
            + "for(var e=m&&m.parentElement;e;e=e.parentElement){var s=getComputedStyle(e).overflowY;"
            + "if((s==='auto'||s==='scroll')&&e.scrollHeight>e.clientHeight)return e;}"
            + "return document.scrollingElement||document.documentElement;})()";
    /**
     * Returns JSON holding the composer text as draft, the text of a different message-editing
     * textarea if one exists, scrollTop, a ratio from 0 to 1, and an anchor. The anchor is the
     * first message whose bottom is below the scroller's top, with that message's top offset. Any
     * exception gives {error:'capture'}.
     */
    private static final String CAPTURE = "(function(){try{var c=document.querySelector('" + COMPOSER + "');"
            + "var d=c?(c.tagName==='TEXTAREA'?c.value:c.innerText):'';var r={draft:d||''};"
            + "var e=document.querySelector('[data-message-author-role] textarea');"
            + "if(e&&e!==c)r.alternativeDraft=e.value;var s=" + SCROLLER + ";"
            + "var top=s===document.scrollingElement?0:s.getBoundingClientRect().top;"
            + "var max=Math.max(0,s.scrollHeight-s.clientHeight);r.scroll=Math.max(0,s.scrollTop);"
            + "r.ratio=max>0?Math.min(1,r.scroll/max):0;var ms=document.querySelectorAll('[data-message-id]');"
            + "for(var i=0;i<ms.length;i++){var b=ms[i].getBoundingClientRect();if(b.bottom>top){"
            + "r.anchor={kind:'message',value:ms[i].getAttribute('data-message-id'),offset:b.top-top};break;}}"
            + "return JSON.stringify(r);}catch(x){return JSON.stringify({error:'capture'});}})()";
    /**
     * Called with the record as its argument. Scrolls so the anchor message keeps its saved
     * offset, or by ratio if there is no anchor. Puts the draft into the composer only if the
     * composer is blank. Retries every 250 ms, up to 20 times, while the composer or anchor is
     * missing. The returned draft flag reflects the first pass only.
     */
    private static final String RESTORE = "(function(r){var n=0,typed=false;function run(){"
            + "var s=" + SCROLLER + ";var a=null;if(r.anchor)a=r.anchor.kind==='message'"
            + "?document.querySelector('[data-message-id=\"'+CSS.escape(r.anchor.value)+'\"]')"
            + ":document.getElementById(r.anchor.value);var top=s===document.scrollingElement?0:"
            + "s.getBoundingClientRect().top;if(a)s.scrollTop+=a.getBoundingClientRect().top-top-r.anchor.offset;"
            + "else s.scrollTop=r.ratio*Math.max(0,s.scrollHeight-s.clientHeight);"
            + "var c=document.querySelector('" + COMPOSER + "');var d=r.alternativeDraft||r.draft;"
            + "if(c&&d&&!typed){var v=c.tagName==='TEXTAREA'?c.value:c.innerText;if(!v||!v.trim()){c.focus();"
            + "if(c.tagName==='TEXTAREA'){c.value=d;c.dispatchEvent(new Event('input',{bubbles:true}));}"
            + "else document.execCommand('insertText',false,d);}typed=true;}"
            + "if((!c||(r.anchor&&!a))&&n++<20)setTimeout(run,250);return typed;}"
            + "return JSON.stringify({draft:run()});})(";

    private static final class Binding {
        final String account, storage, tab;
        /**
         * ready is true between a page being ready and the next navigation; document changes on
         * each navigation; restored is the address already restored for this document.
         */
        boolean ready;
        long document;
        String restored;

        Binding(String account, String storage, String tab) {
            this.account = account; this.storage = storage; this.tab = tab;
        }
    }

    private final PageRecoveryStore store;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * WebViews are weak keys, so a WebView that is never unbound does not keep its binding alive.
     */
    private final Map<WebView, Binding> bindings = new WeakHashMap<>();
    private WeakReference<MainActivity> activity = new WeakReference<>(null);
    /** The page made visible last; at a switch it is still the one on screen, the page being left. */
    private WeakReference<WebView> shown = new WeakReference<>(null);
    private boolean resumed;
    /**
     * Checkpoints the shown page and queues itself again while resumed.
     */
    private final Runnable tick = () -> {
        checkpointVisible();
        schedule();
    };

    PageRecoveryManager(MainActivity activity) throws Exception {
        store = new PageRecoveryStore(activity.getFilesDir(),
                DevicePayloadKeys.recoveryCipher(activity.getApplicationContext()));
    }

    void attach(MainActivity owner) { activity = new WeakReference<>(owner); }

    void bind(WebView web, String accountId, String storageId, String tabId) {
        bindings.put(web, new Binding(accountId, storageId, tabId));
    }

    void unbind(WebView web) { bindings.remove(web); }

    void navigating(WebView web) {
        Binding binding = bindings.get(web);
        if (binding == null) return;
        // Incrementing document makes pending restores and captures for the old page fail
        // current(). Clearing restored lets the same address be restored again after it reloads.
        binding.ready = false; binding.restored = null; binding.document++;
    }

    void ready(WebView web) {
        Binding binding = bindings.get(web);
        if (binding == null) return;
        binding.ready = true;
        String url = PageRecoveryRecord.url(web.getUrl());
        // Each address is restored once per document; later ready calls for it do nothing.
        if (url == null || url.equals(binding.restored)) return;
        binding.restored = url;
        // The document number is copied before switching threads, so restore can tell whether a
        // navigation happened meanwhile.
        long document = binding.document;
        io.execute(() -> {
            JSONObject record = stored(binding, url);
            if (record != null) main.post(() -> restore(web, binding, document, url, record));
        });
    }

    /** The tab's stored record for this address, or null when there is none or it cannot be read. */
    private JSONObject stored(Binding binding, String url) {
        try {
            return store.load(binding.account, binding.storage, binding.tab, url);
        } catch (Exception ignored) {
            return null;
        }
    }

    private boolean current(WebView web, Binding binding, long document, String url) {
        MainActivity owner = activity.get();
        // All must hold: the activity still exists, the WebView still has this exact binding, the
        // page is ready and not navigated since, the WebView is still at the same address, and the
        // activity accepts this account, storage and tab for this WebView.
        return owner != null && bindings.get(web) == binding && binding.ready && binding.document == document
                && url.equals(PageRecoveryRecord.url(web.getUrl()))
                && owner.recoveryValid(binding.account, binding.storage, binding.tab, web);
    }

    private void restore(WebView web, Binding binding, long document, String url, JSONObject record) {
        if (!current(web, binding, document, url)) return;
        // The record's JSON text is appended as the script's argument, as an object literal.
        web.evaluateJavascript(RESTORE + record + ")", raw -> {
            JSONObject answer = parse(raw);
            MainActivity owner = activity.get();
            if (answer != null && answer.optBoolean("draft") && owner != null && current(web, binding, document, url))
                owner.recoveryNotice("已恢复本地草稿与阅读位置");
        });
    }

    private static JSONObject parse(String raw) {
        try {
            Object value = new JSONTokener(raw).nextValue();
            // The scripts return JSON.stringify output, so evaluateJavascript hands back a quoted
            // JSON string. nextValue yields that String, which is then parsed a second time into
            // an object.
            return value instanceof JSONObject ? (JSONObject) value : new JSONObject(String.valueOf(value));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Asks the page for its draft and position and saves them; done (if given) gets the record, or
     * null when nothing could be captured.
     */
    private void capture(WebView web, Consumer<JSONObject> done) {
        Binding binding = web == null ? null : bindings.get(web);
        String url = binding == null ? null : PageRecoveryRecord.url(web.getUrl());
        if (url == null || !current(web, binding, binding.document, url)) {
            if (done != null) done.accept(null);
            return;
        }
        // The store's generation for this account and storage is read before the script runs and
        // is passed to save along with the record.
        long generation = store.generation(binding.account, binding.storage);
        long document = binding.document;
        web.evaluateJavascript(CAPTURE, raw -> {
            JSONObject record = null;
            JSONObject answer = parse(raw);
            if (answer != null && !answer.has("error") && current(web, binding, document, url)) {
                try {
                    JSONObject source = new JSONObject().put("schema", 1).put("accountId", binding.account)
                            .put("storageId", binding.storage).put("tabId", binding.tab).put("url", url)
                            .put("draft", answer.optString("draft")).put("scroll", answer.opt("scroll"))
                            .put("ratio", answer.opt("ratio")).put("capturedAt", System.currentTimeMillis());
                    if (answer.opt("alternativeDraft") instanceof String)
                        source.put("alternativeDraft", answer.getString("alternativeDraft"));
                    if (answer.has("anchor")) source.put("anchor", answer.get("anchor"));
                    JSONObject normalized = PageRecoveryRecord.normalize(source);
                    // The save runs on the io thread and its failures are ignored; done still
                    // receives the normalized record.
                    io.execute(() -> {
                        try { store.save(normalized, generation); } catch (Exception ignored) { }
                    });
                    record = normalized;
                } catch (Exception ignored) {
                    record = null;
                }
            }
            if (done != null) done.accept(record);
        });
    }

    private void schedule() {
        // Removing the tick first keeps at most one tick queued.
        main.removeCallbacks(tick);
        if (resumed) main.postDelayed(tick, INTERVAL);
    }

    void checkpointVisible() { capture(shown.get(), null); }

    /**
     * The checkpoint runs before resumed is cleared; schedule then cancels the timer.
     */
    void pause() {
        checkpointVisible();
        resumed = false;
        schedule();
    }

    void resume() {
        resumed = true;
        schedule();
    }

    void visible() {
        MainActivity owner = activity.get();
        // Points shown at the activity's current page, then captures it and restarts the timer.
        shown = new WeakReference<>(owner == null ? null : owner.recoveryCurrentWeb());
        checkpointVisible();
        schedule();
    }

    void localDraft(Consumer<JSONObject> callback) {
        MainActivity owner = activity.get();
        WebView web = owner == null ? null : owner.recoveryCurrentWeb();
        // A one-element array so the lambda can change it. Whichever comes first, the capture
        // answer or the timeout, is used and the other is ignored.
        boolean[] answered = {false};
        Consumer<JSONObject> once = record -> {
            if (answered[0]) return;
            answered[0] = true;
            if (record != null) { callback.accept(record); return; }
            Binding binding = web == null ? null : bindings.get(web);
            String url = binding == null ? null : PageRecoveryRecord.url(web.getUrl());
            if (url == null) { callback.accept(null); return; }
            io.execute(() -> {
                JSONObject result = stored(binding, url);
                main.post(() -> callback.accept(result));
            });
        };
        // A page that never answers falls back to the stored record.
        main.postDelayed(() -> once.accept(null), 1500);
        capture(web, once);
    }

    void clear(String accountId, String storageId) throws Exception { store.clear(accountId, storageId); }

    void forget(String accountId, String storageId, String tabId) {
        try {
            store.forget(accountId, storageId, tabId);
        } catch (Exception ignored) {
            // A tab whose files cannot be removed keeps them until the account is cleared.
        }
    }

    void close() {
        resumed = false;
        main.removeCallbacks(tick);
        // Pending saves still queued on the io thread are dropped.
        io.shutdownNow();
        bindings.clear();
    }
}
