/*
 * Drives one handoff job through a WebView as a chain of asynchronous steps: open the target page,
 * inject a bundled page script, confirm the page is empty, upload attachments through the file
 * chooser, type the prompt, press send, then poll until the sent message shows up. Page steps run
 * on runtime.handler, while store writes and file checks run on runtime.io and post back to the
 * handler. Every callback checks closed first, so results that arrive after a stop do nothing.
 * valid() is rechecked before each page call, which ties the run to the account, the tab, the
 * control flag and the page epoch captured at install. Failure and cancel both go through stop,
 * which closes the run once, removes page hooks and records the outcome before finish releases the
 * job.
 */
package com.daltano.chatgpt.profiles;

import android.net.Uri;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class HandoffController {
    /**
     * Owner callbacks: open creates the page for the job, and epoch yields a number for that page.
     * install waits until that number is at least 1 and pins it; any later change makes valid()
     * false.
     */
    interface Host {
        Page open(JSONObject job) throws Exception;
        long epoch(Page page);
        boolean valid(JSONObject job, Page page);
        void changed(JSONObject job);
        void failed(String message);
    }

    /**
     * Pairs the tab identifier, which begin records through bindTab, with the WebView the
     * controller drives.
     */
    static final class Page {
        final String tab;
        final WebView web;
        Page(String tab, WebView web) { this.tab = tab; this.web = web; }
    }

    private final HandoffRuntime runtime;
    private final Host host;
    /**
     * Replaced by the store's latest record after each transition, so chooser reads the current
     * status rather than the initial one.
     */
    private JSONObject job;
    private final JSONObject payload;
    private final String id;
    private final String token;
    /**
     * Window property the page script is looked up under, built from the marker with hyphens
     * removed; marker "ab-cd" gives "__profiles_abcd".
     */
    private final String key;
    /**
     * The chooser grants files only when the page requests this exact accept type.
     */
    private final String mimeMarker;
    private final String prompt;
    /**
     * Upload names in the order of the job's files; filesReady needs each one to appear in the
     * page's attachment list.
     */
    private final List<String> names = new ArrayList<>();
    /**
     * Cleared by stop; valid() requires it and send checks it again just before beginSend.
     */
    private final AtomicBoolean control;
    /**
     * Read through the supplier handed to HandoffUploads.grant; dispose and finish turn it false.
     */
    private final AtomicBoolean grantLive = new AtomicBoolean();
    private Page page;
    private boolean closed;
    /**
     * -1 means the script is not installed yet, so valid() skips the epoch comparison until
     * install pins a value.
     */
    private long epoch = -1;
    private boolean sendIssued;
    /**
     * The touch listener consumes every touch except while this is true, so only the synthetic tap
     * in upload reaches the page.
     */
    private boolean inputDispatch;
    private boolean chooserUsed;
    /**
     * Reset for each phase: 45 s to find the composer, 9 s for the upload control, 90 s for
     * attachments, 15 s for the draft and 25 s for the send acknowledgement.
     */
    private long deadline;
    private int stable;
    /**
     * ready only proceeds when the page reports 0 messages, so in practice this holds 0.
     */
    private int beforeMessages;

    HandoffController(HandoffRuntime runtime, Host host, JSONObject job, JSONObject payload,
                      AtomicBoolean control) {
        this.runtime = runtime;
        this.host = host;
        this.job = job;
        this.payload = payload;
        this.control = control;
        id = job.optString("id");
        token = payload.optString("marker");
        key = "__profiles_" + token.replace("-", "");
        mimeMarker = "application/x-profiles-" + token.replace("-", "");
        prompt = payload.optString("prompt");
        // The files array is required here, and names keeps its order.
        JSONArray values = job.optJSONArray("files");
        for (int i = 0; i < values.length(); i++) {
            names.add(values.optJSONObject(i).optString("uploadName"));
        }
    }

    String id() { return id; }
    boolean ownedBy(Host owner) { return host == owner; }
    boolean owns(WebView view) { return !closed && page != null && page.web == view; }

    void begin() {
        try {
            page = host.open(job);
            // Returning true consumes the touch, which blocks manual input on the page while the
            // controller drives it.
            page.web.setOnTouchListener((ignored, event) -> !inputDispatch);
            host.changed(job);
            // The tab is bound on the io thread; the 45 s deadline starts only after that write
            // succeeds and control returns to the handler.
            runtime.io.execute(() -> {
                try {
                    runtime.store.bindTab(id, page.tab);
                    runtime.handler.post(() -> {
                        if (closed) return;
                        deadline = SystemClock.elapsedRealtime() + 45_000;
                        install();
                    });
                } catch (Exception error) {
                    fail("无法记录目标标签页，已停止发送");
                }
            });
        } catch (Exception error) {
            fail("无法在目标账号新建对话，请检查标签页数量和登录空间");
        }
    }

    /**
     * The epoch clause applies only after install, so a navigation that changes the page epoch
     * stops the run.
     */
    private boolean valid() {
        return !closed && control.get() && page != null && host.valid(job, page)
                && (epoch < 0 || host.epoch(page) == epoch);
    }

    /**
     * Requires https and an exact, case-insensitive host match, so subdomains of chatgpt.com are
     * rejected.
     */
    private boolean origin() {
        String url = page == null ? null : page.web.getUrl();
        return url != null && NavigationPolicy.https(url)
                && "chatgpt.com".equalsIgnoreCase(Uri.parse(url).getHost());
    }

    /**
     * Retries after 300 ms; closed is checked both when scheduling and when running, so a stop in
     * between drops the retry.
     */
    private void later(Runnable action) {
        if (!closed) runtime.handler.postDelayed(() -> {
            if (!closed) action.run();
        }, 300);
    }

    /**
     * The page returns JSON.stringify output, so evaluateJavascript delivers a JSON string
     * literal; nextValue yields that String, which is parsed a second time. A raw value of "null"
     * ends as new JSONObject("null"), which throws. Anything over 600,000 characters is rejected
     * before parsing.
     */
    private JSONObject parsed(String raw) throws Exception {
        if (raw == null || raw.length() > 600_000) throw new IOException("网页返回无效");
        Object value = new JSONTokener(raw).nextValue();
        return value instanceof JSONObject ? (JSONObject) value
                : new JSONObject(String.valueOf(value));
    }

    private void install() {
        if (!valid()) { fail("目标账号、页签或应用状态已改变"); return; }
        if (SystemClock.elapsedRealtime() > deadline) { fail("未找到 ChatGPT 输入框，请先登录或检查网页兼容性"); return; }
        // Waits for the right origin, full load progress and an epoch of at least 1 before
        // injecting anything.
        if (!origin() || page.web.getProgress() < 100 || host.epoch(page) < 1) {
            later(this::install); return;
        }
        try {
            String script;
            // Reads the bundled script fully, then substitutes the JSON config for its __CONFIG__
            // placeholder.
            try (InputStream input = runtime.context.getAssets().open("handoff-page.js")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
                script = new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
            JSONObject config = new JSONObject().put("origin", "https://chatgpt.com")
                    .put("token", token).put("key", key).put("mimeMarker", mimeMarker)
                    .put("names", new JSONArray(names));
            // True only when at least one file exists and every uploadMime starts with "image/".
            boolean all = !names.isEmpty();
            JSONArray files = job.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                all &= files.getJSONObject(i).getString("uploadMime").startsWith("image/");
            }
            config.put("allImages", all);
            // Captured before injection; if the epoch differs when the callback runs, the page
            // changed in between and install retries on the new page.
            long observedEpoch = host.epoch(page);
            page.web.evaluateJavascript(script.replace("__CONFIG__", config.toString()), raw -> {
                if (closed) return;
                try {
                    if (!valid()) { fail("目标账号、页签或应用状态已改变，未发送消息"); return; }
                    if (host.epoch(page) != observedEpoch) { later(this::install); return; }
                    JSONObject value = parsed(raw);
                    // An origin error from the script means the page is not ready yet, so it
                    // retries instead of failing.
                    if ("origin".equals(value.optString("error"))) { later(this::install); return; }
                    if (!value.optBoolean("ok")) {
                        fail("网页处理组件未能就绪，未发送消息");
                        return;
                    }
                    epoch = observedEpoch;
                    ready();
                } catch (Exception error) {
                    fail("网页处理组件返回无效状态，未发送消息");
                }
            });
        } catch (Exception error) {
            fail("无法载入本机网页处理组件，未发送消息");
        }
    }

    // Calls a method on the installed page helper, guarded by the top-level origin and token.
    private void evaluate(String method, Object value, Consumer<JSONObject> success) {
        // The argument is spliced in through toString: false and true become JavaScript literals,
        // a JSONObject becomes an object literal, and null gives an empty argument list. Any
        // string error fails the run; codes outside 1 to 40 lowercase letters or hyphens are
        // reported as "page".
        if (!valid() || !origin()) { fail("目标账号、页签或网页已改变"); return; }
        String arguments = value == null ? "" : value.toString();
        String script = "(function(){try{var a=window[" + JSONObject.quote(key)
                + "];if(window!==top||location.origin!=='https://chatgpt.com'"
                + "||!a||a.token!==" + JSONObject.quote(token)
                + ")return JSON.stringify({error:'document'});return JSON.stringify(a."
                + method + "(" + arguments + "));}catch(error){return JSON.stringify({"
                + "error:'page'});}})()";
        page.web.evaluateJavascript(script, raw -> {
            if (closed) return;
            try {
                if (!valid() || !origin()) throw new IOException();
                JSONObject response = parsed(raw);
                if (response.opt("error") instanceof String) {
                    String code = response.optString("error");
                    if (!code.matches("[a-z-]{1,40}")) code = "page";
                    fail("网页控件不兼容（" + method + " / " + code
                            + "），已停止自动发送，请检查目标标签页");
                    return;
                }
                success.accept(response);
            } catch (Exception error) {
                fail("无法确认目标网页状态，已停止自动发送");
            }
        });
    }

    /**
     * Polls state until the composer appears or the 45 s deadline from begin runs out. The login
     * flag fails the run at once.
     */
    private void ready() {
        evaluate("state", false, state -> {
            if (state.optBoolean("login")) {
                fail("目标账号尚未登录，请登录后重新发起任务"); return;
            }
            if (!state.optBoolean("composer")) {
                if (SystemClock.elapsedRealtime() > deadline) {
                    fail("未找到 ChatGPT 输入框，未发送消息"); return;
                }
                later(this::ready); return;
            }
            // Proceeds only on a fresh page with empty composer text, zero messages and nothing
            // generating, so an existing conversation is never reused.
            if (!state.optBoolean("fresh") || !normal(state.optString("text")).isEmpty()
                    || state.optInt("messages") != 0
                    || state.optBoolean("generating")) {
                fail("目标页面已有内容，为避免覆盖或重复发送已停止"); return;
            }
            beforeMessages = state.optInt("messages");
            // A job without files skips the upload phases and goes straight to drafting.
            if (names.isEmpty()) { draft(); return; }
            update("uploading", "正在上传附件，请等待网页确认", () -> {
                deadline = SystemClock.elapsedRealtime() + 9_000;
                upload();
            });
        });
    }

    /**
     * Writes the status on io, then on the handler adopts the stored record, notifies the host and
     * rechecks validity before running next.
     */
    private void update(String status, String message, Runnable next) {
        runtime.io.execute(() -> {
            try {
                JSONObject updated = runtime.store.transition(id, status, message);
                runtime.handler.post(() -> {
                    if (closed) return;
                    job = updated;
                    host.changed(job);
                    if (!valid()) { fail("目标账号或页签已改变"); return; }
                    next.run();
                });
            } catch (Exception error) {
                fail("任务记录写入失败，已停止自动发送");
            }
        });
    }

    /**
     * The page either asks to wait or returns coordinates. inputDispatch is raised only for the
     * synthetic tap, and finally lowers it even if the tap throws.
     */
    private void upload() {
        if (SystemClock.elapsedRealtime() > deadline) {
            fail("网页未提供可用的文件选择控件，未发送消息"); return;
        }
        evaluate("upload", null, response -> {
            if (response.optBoolean("wait")) { later(this::upload); return; }
            try {
                inputDispatch = true;
                WebInputs.tap(page.web, response.getDouble("x"), response.getDouble("y"));
                deadline = SystemClock.elapsedRealtime() + 90_000;
                attachments();
            } catch (Exception error) {
                fail("未能操作网页文件选择器，未发送消息");
            } finally {
                inputDispatch = false;
            }
        });
    }

    /**
     * Returns false for views this controller does not own, leaving them to the caller. For its
     * own view it always consumes the request and answers null unless the job is uploading, no
     * chooser was used yet, the accept types contain mimeMarker and the mode is multiple.
     */
    boolean chooser(WebView view, ValueCallback<Uri[]> callback,
                    WebChromeClient.FileChooserParams params) {
        if (!owns(view)) return false;
        if (!valid() || !origin() || !job.optString("status").equals("uploading")
                || chooserUsed || !Arrays.asList(params.getAcceptTypes()).contains(mimeMarker)
                || params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            callback.onReceiveValue(null); return true;
        }
        try {
            // Set before granting, so a second chooser is refused even when the grant throws.
            chooserUsed = true;
            grantLive.set(true);
            callback.onReceiveValue(HandoffUploads.grant(runtime.context, job, payload,
                    grantLive::get));
        } catch (Exception error) {
            callback.onReceiveValue(null);
            fail("附件授权或暂存文件不可用，已停止发送");
        }
        return true;
    }

    /**
     * The page must be idle with no error, the remover count must equal the number of names, and
     * each name must be a substring of some attachment label. For example, names [a.png, b.pdf], 2
     * removers and labels ["a.png 12KB", "b.pdf"] pass.
     */
    private boolean filesReady(JSONObject state) {
        if (state.optBoolean("busy") || state.optBoolean("error")
                || state.optInt("removers") != names.size()) return false;
        JSONArray attachments = state.optJSONArray("attachments");
        for (String name : names) {
            boolean found = false;
            if (attachments != null) {
                for (int i = 0; i < attachments.length(); i++) {
                    found |= attachments.optString(i).contains(name);
                }
            }
            if (!found) return false;
        }
        return true;
    }

    private void attachments() {
        if (SystemClock.elapsedRealtime() > deadline) {
            fail("未能确认全部附件上传完成，请检查目标标签页"); return;
        }
        evaluate("state", false, state -> {
            if (state.optBoolean("error")) {
                fail("网页提示附件错误，未发送消息"); return;
            }
            // Attachments must look complete on three consecutive polls.
            stable = chooserUsed && filesReady(state) ? stable + 1 : 0;
            if (stable >= 3) {
                // restore runs before draft, and its result is ignored unless it reports an error.
                evaluate("restore", null, ignored -> draft()); return;
            }
            later(this::attachments);
        });
    }

    /**
     * Moves the job to drafting, focuses the composer, inserts the prompt, then gives the page 15
     * s to reflect it.
     */
    private void draft() {
        update("drafting", "附件已确认，正在准备处理要求", () ->
                evaluate("focus", null, ignored -> {
            if (!WebInputs.insert(page.web, prompt)) {
                fail("未能写入网页输入框，未发送消息"); return;
            }
            deadline = SystemClock.elapsedRealtime() + 15_000;
            draftReady();
                }));
    }

    private void draftReady() {
        if (SystemClock.elapsedRealtime() > deadline) {
            fail("网页未完整接收任务要求，未发送消息"); return;
        }
        evaluate("state", false, state -> {
            if (state.optBoolean("error")) {
                fail("网页提示附件或输入错误，未发送消息"); return;
            }
            // Waits until the normalized composer text equals the normalized prompt, send is
            // enabled and the files still check out. With no files this needs 0 removers.
            if (!normal(state.optString("text")).equals(normal(prompt))
                    || !state.optBoolean("send") || !filesReady(state)) {
                later(this::draftReady); return;
            }
            send();
        });
    }

    /**
     * sendIssued makes this run once. Before the click, the io thread rechecks the request and
     * every file's ledger entry (not trashed, ready, same sha256), rechecks control and records
     * beginSend.
     */
    private void send() {
        if (sendIssued) return;
        sendIssued = true;
        runtime.io.execute(() -> {
            try {
                HandoffRequest.accounts(runtime.context.getFilesDir(), payload.getJSONObject("request"));
                AssetLedger ledger = new AssetLedger(runtime.context.getFilesDir(),
                        job.getString("sourceAccountId"));
                JSONArray files = job.getJSONArray("files");
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.getJSONObject(i);
                    JSONObject asset = ledger.get(file.getString("assetId"));
                    if (asset.getBoolean("trashed") || !asset.getString("status").equals("ready")
                            || !asset.getString("sha256").equals(file.getString("sha256"))) {
                        throw new IOException();
                    }
                }
                if (!control.get()) throw new IOException();
                runtime.store.beginSend(id);
                JSONObject updated = runtime.store.get(id);
                runtime.handler.post(() -> {
                    if (closed) return;
                    job = updated;
                    host.changed(job);
                    // Changed before evaluate, so if building the argument throws, the failure
                    // says the result needs checking rather than that the tab changed.
                    String failure = "目标账号或页签已改变";
                    if (valid()) {
                        try {
                            failure = "发送结果待确认，请检查目标对话";
                            evaluate("send", new JSONObject().put("prompt", prompt), ignored -> {
                                // Errors from the send call fail inside evaluate; success starts a
                                // 25 s window for acknowledgement.
                                deadline = SystemClock.elapsedRealtime() + 25_000;
                                acknowledge();
                            });
                            return;
                        } catch (Exception ignored) {}
                    }
                    fail(failure);
                });
            } catch (Exception error) {
                fail("文件或任务记录已改变，已停止自动发送");
            }
        });
    }

    /**
     * Success needs more messages than before, the compacted last message containing the first 160
     * characters of the compacted prompt, and an empty composer. A 500-character prompt is matched
     * on its first 160. On timeout it fails and never resends.
     */
    private void acknowledge() {
        if (SystemClock.elapsedRealtime() > deadline) {
            fail("未能确认网页收到消息，不会自动重发"); return;
        }
        evaluate("state", true, state -> {
            String expected = compact(prompt);
            String first = expected.substring(0, Math.min(160, expected.length()));
            if (state.optInt("messages") > beforeMessages
                    && compact(state.optString("last")).contains(first)
                    && normal(state.optString("text")).isEmpty()) {
                // The URL is read on the handler before the store write moves to the io thread.
                String target = page.web.getUrl();
                runtime.io.execute(() -> {
                    try {
                        runtime.store.submitted(id, target);
                        finish(false, null);
                    } catch (Exception error) {
                        fail("发送结果待确认，请检查目标对话");
                    }
                });
                return;
            }
            later(this::acknowledge);
        });
    }

    /**
     * cancel and fail differ only in the cancelled flag passed to store.failure.
     */
    void cancel(String message) { stop(message, true); }
    private void fail(String message) { stop(message, false); }

    /**
     * Posted to the handler, so the first stop to run wins and later ones see closed. A failing
     * store write is ignored, and finish still runs.
     */
    private void stop(String message, boolean cancelled) {
        runtime.handler.post(() -> {
            if (closed) return;
            closed = true;
            control.set(false);
            dispose();
            runtime.io.execute(() -> {
                try { runtime.store.failure(id, message, cancelled); }
                catch (Exception ignored) {}
                finish(true, message);
            });
        });
    }

    /**
     * Drops the grant, removes the touch block, and calls the page helper's cleanup only if it
     * still carries this token.
     */
    private void dispose() {
        grantLive.set(false);
        HandoffUploads.revoke(id);
        if (page != null) {
            page.web.setOnTouchListener(null);
            try {
                page.web.evaluateJavascript("(function(){var a=window[" + JSONObject.quote(key)
                        + "];if(a&&a.token===" + JSONObject.quote(token) + ")a.cleanup();})()", null);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Runs on the io thread after either success or stop. On success, closed is still false, so it
     * posts dispose itself. host.failed is the fallback only when hostUpdate throws and a message
     * exists.
     */
    private void finish(boolean failed, String message) {
        grantLive.set(false);
        HandoffUploads.revoke(id);
        runtime.handler.post(() -> {
            if (!closed) { closed = true; dispose(); }
        });
        try { HandoffFiles.cleanup(runtime.context.getFilesDir(), id); }
        catch (Exception ignored) {}
        try { runtime.hostUpdate(host, runtime.store.get(id)); }
        catch (Exception error) {
            if (message != null) runtime.handler.post(() -> host.failed(message));
        }
        runtime.release(id);
    }

    /**
     * normal turns CRLF into LF and non-breaking spaces into spaces, then trims; compact also
     * collapses whitespace runs, so "a \n\n b" becomes "a b".
     */
    private static String normal(String value) { return value.replace("\r\n", "\n").replace('\u00a0', ' ').trim(); }
    private static String compact(String value) { return normal(value).replaceAll("\\s+", " "); }
}
