/*
 * Coordinates one attachment handoff at a time across two phases. First, prepare builds the
 * prompt, creates or reuses a stored record and stages the files. Then start claims that record
 * with a ticket on the io thread and hands it to a HandoffController on the main thread. A single
 * process-wide instance owns the HandoffStore, the single-thread io executor and the main-thread
 * Handler. The per-task live flags in controls, together with activeId and controller, are shared
 * state guarded by this object's monitor, and cancel and release update it from any thread.
 */
package com.daltano.chatgpt.profiles;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class HandoffRuntime {
    private static HandoffRuntime instance;
    final Context context;
    final HandoffStore store;
    /**
     * Runs start's claim and finishStartFailure's store writes one after another, off the main
     * thread.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds each task's live flag while prepare or start owns it; cancel sets a flag to false to
     * stop staging or a running controller.
     */
    private final Map<String, AtomicBoolean> controls = new HashMap<>();
    /**
     * Set by start and cleared only by release; while it is set, both prepare and another start
     * are refused.
     */
    private String activeId;
    /**
     * Assigned on the main thread after a successful claim and cleared by release; volatile so
     * cancel on another thread sees the current value.
     */
    private volatile HandoffController controller;
    /**
     * Builds the single instance lazily from the application context, which outlives any Activity
     * passed in; synchronized so concurrent first calls create only one.
     */
    synchronized static HandoffRuntime get(Context context) throws Exception {
        if (instance == null) instance = new HandoffRuntime(context.getApplicationContext());
        return instance;
    }
    private HandoffRuntime(Context context) throws Exception {
        this.context = context;
        store = new HandoffStore(context.getFilesDir(), DevicePayloadKeys.cipher(context));
        // Removes staged files for every id that store.recover returns, swallowing errors per id
        // so one bad directory does not stop construction.
        for (String id : store.recover()) try { HandoffFiles.cleanup(context.getFilesDir(), id); } catch (Exception ignored) {}
    }
    JSONObject prepare(JSONObject raw, SkillCatalog catalog, BooleanSupplier alive) throws Exception {
        JSONObject request = HandoffRequest.normalize(raw);
        String id = request.getString("requestId");
        AtomicBoolean live = new AtomicBoolean(true);
        synchronized (this) {
            // Refuses a new preparation while any task is being prepared or started, so staging
            // never overlaps another task.
            if (activeId != null || !controls.isEmpty()) throw new IOException("已有附件任务正在处理，请稍后再试");
            controls.put(id, live);
        }
        try {
            WorkspaceState.Account source, target;
            AssetLedger ledger;
            String skillName = "自定义任务", skillSpecification = "";
            try {
                // Accounts are checked here and again after staging, so a change made during the
                // copy is still caught.
                HandoffRequest.accounts(context.getFilesDir(), request);
                WorkspaceState state = WorkspaceFiles.read(context.getFilesDir());
                source = state.find(request.getString("sourceAccountId"));
                target = state.find(request.getString("targetAccountId"));
                ledger = new AssetLedger(context.getFilesDir(), source.id);
                JSONArray assets = HandoffFiles.snapshot(ledger, request.getJSONArray("assetIds"));
                String skillId = request.getString("skillId");
                // An empty skillId means no skill, so the defaults above stay: a custom task name
                // and no specification block.
                if (!skillId.isEmpty()) {
                    JSONObject selected = null;
                    // If several catalog entries share the id, the last match wins.
                    for (JSONObject skill : catalog.list()) if (skillId.equals(skill.getString("id"))) selected = skill;
                    if (selected == null) throw new IOException("所选 Skill 已不可用");
                    skillName = selected.getString("name");
                    skillSpecification = SkillCatalog.prompt(selected);
                }
                // The prompt is built in a fixed order: language line, optional skill
                // specification, optional extra instructions, then the attachment list.
                StringBuilder prompt = new StringBuilder("请在本次新对话中处理以下任务。输出语言：").append(request.getString("language")).append("。\n\n");
                if (!skillSpecification.isEmpty()) prompt.append(skillSpecification).append("\n\n");
                if (!request.getString("instructions").trim().isEmpty()) prompt.append("补充要求：\n").append(request.getString("instructions")).append("\n\n");
                if (assets.length() > 0) {
                    prompt.append("附件清单：\n");
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject asset = assets.getJSONObject(i);
                        prompt.append("- ").append(asset.getString("uploadName")).append("（")
                            .append(asset.getString("uploadMime")).append("，").append(asset.getLong("size")).append(" 字节）\n");
                        // When an upload was renamed, the original name is listed so the model can
                        // relate the content to it.
                        if (!asset.getString("name").equals(asset.getString("uploadName")))
                            prompt.append("  原名：").append(asset.getString("name"))
                                .append("。内容保持不变，HTML/SVG/代码按文本附件处理。\n");
                    }
                }
                // store.create may return an existing record. If its status is preparing, the
                // files still need staging; if it is ready, the token is simply returned again;
                // any other status is rejected.
                JSONObject record = store.create(request, assets, label(source), label(target), skillName, prompt.toString());
                if (record.getString("status").equals("preparing")) {
                    HandoffFiles.stage(context.getFilesDir(), id, ledger, record.getJSONArray("files"),
                        () -> live.get() && alive.getAsBoolean());
                    HandoffRequest.accounts(context.getFilesDir(), request);
                    if (!live.get() || !alive.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                    store.transition(id, "ready", "文件已校验，等待打开目标账号");
                } else if (!record.getString("status").equals("ready")) {
                    throw new IOException("该任务已经执行或结束，请查看任务记录");
                }
                return new JSONObject().put("id", id).put("token", store.payload(id).getString("launchToken"));
            } catch (Exception e) {
                try {
                    store.failure(id, e.getMessage() != null ? e.getMessage() : "任务准备失败，原件保留",
                        !live.get() || !alive.getAsBoolean());
                } catch (Exception ignored) {}
                try { HandoffFiles.cleanup(context.getFilesDir(), id); } catch (Exception ignored) {}
                throw e;
            }
        } finally { synchronized (this) { controls.remove(id); } }
    }
    private static String label(WorkspaceState.Account account) {
        return account.name + (account.email.isEmpty() ? "" : " · " + account.email);
    }
    void start(HandoffController.Host host, String id, String ticket) throws Exception {
        // Both values pass through WorkspaceState.profile before the slot is taken, so a throw
        // here leaves no state behind.
        WorkspaceState.profile(id); WorkspaceState.profile(ticket);
        AtomicBoolean live = new AtomicBoolean(true);
        synchronized (this) {
            if (activeId != null) throw new IOException("已有网页任务正在运行，请先查看任务记录");
            activeId = id; controls.put(id, live);
        }
        io.execute(() -> {
            JSONObject payload, record;
            try {
                // The payload read and the ticket claim happen on io; if either throws, only the
                // in-memory slot is released.
                payload = store.payload(id);
                record = store.claim(id, ticket);
            } catch (Exception e) {
                // The task could not be claimed, so its stored state is left untouched
                release(id);
                handler.post(() -> host.failed("任务授权无效、已经执行或账号已改变；不会自动重发"));
                return;
            }
            try {
                // Accounts are rechecked after the claim; if that fails, the already claimed
                // record is marked failed.
                HandoffRequest.accounts(context.getFilesDir(), payload.getJSONObject("request"));
                handler.post(() -> {
                    // A cancel that lands between the claim and this main-thread step is recorded
                    // through finishStartFailure instead of opening a controller.
                    if (!live.get()) { finishStartFailure(host, id, "任务已取消", true); return; }
                    controller = new HandoffController(this, host, record, payload, live); controller.begin();
                });
            } catch (Exception e) {
                try { store.failure(id, "任务账号或文件不可用，请重新确认", !live.get()); } catch (Exception ignored) {}
                release(id);
                handler.post(() -> host.failed("任务授权无效、已经执行或账号已改变；不会自动重发"));
            }
        });
    }
    /**
     * Called from the main thread, so the store write and host update are moved to io; release
     * runs even if the store update throws.
     */
    private void finishStartFailure(HandoffController.Host host, String id, String message, boolean uncertain) {
        io.execute(() -> {
            try { store.failure(id, message, uncertain); hostUpdate(host, store.get(id)); } catch (Exception ignored) {}
            release(id);
        });
    }
    void hostUpdate(HandoffController.Host host, JSONObject record) { handler.post(() -> host.changed(record)); }
    /**
     * Clears controller only when id is the active task, so releasing another id does not drop the
     * running controller.
     */
    synchronized void release(String id) {
        if (id.equals(activeId)) { activeId = null; controller = null; }
        controls.remove(id);
    }
    HandoffController controller() { return controller; }
    /**
     * Only the record's source or target account may cancel it.
     */
    void cancel(String id, String account) throws Exception {
        JSONObject record = store.get(id);
        if (!record.getString("sourceAccountId").equals(account) && !record.getString("targetAccountId").equals(account))
            throw new IOException("任务不属于当前账号");
        synchronized (this) { AtomicBoolean live = controls.get(id); if (live != null) live.set(false); }
        // If the running controller owns this task, it cancels on the main thread; otherwise the
        // record is marked failed as uncertain and its staged files are removed here.
        HandoffController current = controller;
        if (current != null && current.id().equals(id))
            handler.post(() -> current.cancel("已停止自动发送；网页可能已形成附件或草稿，请手动检查"));
        else {
            store.failure(id, "任务已取消，原件保留", true);
            try { HandoffFiles.cleanup(context.getFilesDir(), id); } catch (Exception ignored) {}
        }
    }
}
