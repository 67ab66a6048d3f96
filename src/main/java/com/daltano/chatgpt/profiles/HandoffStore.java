/*
 * Keeps a JSON ledger of handoff jobs on disk, with one encrypted payload file per job and a
 * create-once fence file per send attempt. Each instance operation takes the class-wide lock,
 * re-reads and validates the index (restoring from the backup if needed), changes one job,
 * validates again and writes the index atomically after copying the prior index to the backup.
 * Jobs move through the NEXT table: create seals the payload, claim checks the launch token to
 * move ready to opening, bindTab records the tab, and beginSend writes the fence before marking
 * sending. A fence means a send may already have happened, so failure and recover then mark the
 * job uncertain instead of failed or interrupted.
 */
package com.daltano.chatgpt.profiles;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Durable handoff job ledger with encrypted payloads and write-once send fences. */
final class HandoffStore {
    /**
     * Static, so every instance in the process shares one lock; the read-modify-save sequences
     * below depend on it to avoid losing each other's writes.
     */
    private static final Object LOCK = new Object();
    /**
     * Non-terminal statuses; failure and recover close only jobs in these statuses, plus fenced
     * ones.
     */
    private static final Set<String> ACTIVE =
            new HashSet<>(Arrays.asList("preparing", "ready", "opening", "uploading", "drafting", "sending"));
    /**
     * Allowed status transitions. Its keys are also the full set of statuses validate accepts.
     * Terminal statuses map to empty lists, and sending can only end as submitted or uncertain,
     * never failed or cancelled.
     */
    private static final Map<String, List<String>> NEXT = new HashMap<>();

    static {
        NEXT.put("preparing", Arrays.asList("ready", "failed", "cancelled", "interrupted"));
        NEXT.put("ready", Arrays.asList("opening", "failed", "cancelled", "interrupted"));
        NEXT.put("opening", Arrays.asList("uploading", "drafting", "failed", "cancelled", "interrupted"));
        NEXT.put("uploading", Arrays.asList("drafting", "failed", "cancelled", "interrupted"));
        NEXT.put("drafting", Arrays.asList("sending", "failed", "cancelled", "interrupted"));
        NEXT.put("sending", Arrays.asList("submitted", "uncertain"));
        NEXT.put("submitted", Collections.emptyList());
        NEXT.put("failed", Collections.emptyList());
        NEXT.put("cancelled", Collections.emptyList());
        NEXT.put("interrupted", Collections.emptyList());
        NEXT.put("uncertain", Collections.emptyList());
    }

    /**
     * Directory holding the index, the backup and the payload and fence subdirectories.
     */
    private final File root;
    private final File index;
    private final File backup;
    private final File payloads;
    /**
     * The "sent" directory; a file here named after a job id is that job's send fence.
     */
    private final File fences;
    private final EncryptedPayloads cipher;

    /**
     * Reading under the lock at construction creates a fresh ledger or restores the backup right
     * away, so a store that cannot be recovered fails here rather than on first use.
     */
    HandoffStore(File base, EncryptedPayloads cipher) throws Exception {
        this.cipher = cipher;
        root = HandoffFiles.root(base, true);
        index = new File(root, "jobs.json");
        backup = new File(root, "jobs.backup.json");
        payloads = new File(root, "payloads");
        fences = new File(root, "sent");
        HandoffFiles.directory(payloads, true);
        HandoffFiles.directory(fences, true);
        synchronized (LOCK) { read(); }
    }

    /**
     * Deep copy by reserializing, so returned objects are detached from the ledger tree that later
     * saves write out.
     */
    private static JSONObject clone(JSONObject value) throws JSONException {
        return new JSONObject(value.toString());
    }

    /**
     * Accepts only non-negative whole numbers: the string "5" fails the Number check, and 3.5
     * fails because getDouble gives 3.5 while getLong gives 3.
     */
    private static long integer(JSONObject value, String name) throws Exception {
        if (!(value.get(name) instanceof Number)
                || value.getDouble(name) != value.getLong(name)
                || value.getLong(name) < 0L) throw new IOException("任务数字字段无效");
        return value.getLong(name);
    }

    /**
     * Checks a whole serialized ledger and throws on the first problem instead of returning a
     * flag. It is applied to every read, to every save before writing, and to the old index before
     * it becomes the backup.
     */
    private JSONObject validate(byte[] data) throws Exception {
        if (data.length > 25 * 1024 * 1024) throw new IOException("任务记录超过大小限制");
        JSONObject store = new JSONObject(new String(data, StandardCharsets.UTF_8));
        if (integer(store, "schema") != 1L) throw new IOException("任务记录版本无效");
        JSONArray jobs = store.getJSONArray("jobs");
        if (jobs.length() > 1000) throw new IOException("任务记录超过 1000 条");
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < jobs.length(); index++) {
            JSONObject job = jobs.getJSONObject(index);
            String jobId = job.getString("id");
            WorkspaceState.profile(jobId);
            // Set.add returns false on a repeated id, so duplicate job ids are rejected along with
            // unknown statuses.
            if (!ids.add(jobId) || !NEXT.containsKey(job.getString("status")))
                throw new IOException("任务状态无效");
            for (String name : new String[] {"sourceAccountId", "targetAccountId", "sourceStorageId", "targetStorageId"})
                WorkspaceState.profile(job.getString(name));
            for (String name : new String[] {"fingerprint", "promptSha256", "launchHash"})
                if (!job.getString(name).matches("[a-f0-9]{64}")) throw new IOException("任务摘要无效");
            for (String name : new String[] {"sourceName", "targetName", "label", "message"})
                HandoffRequest.string(job, name, name.equals("message") ? 1000 : 200, true);
            // Timestamps must be whole and non-negative, and a job cannot be updated before it was
            // created.
            if (integer(job, "updatedAt") < integer(job, "createdAt")) throw new IOException("任务时间无效");
            if (job.has("tabId")) WorkspaceState.profile(job.getString("tabId"));
            if (job.has("conversationURL")) {
                String conversation = job.getString("conversationURL");
                // The stored conversation address must already be in its restorable form, as
                // submitted writes it.
                if (!NavigationPolicy.chat(conversation)
                        || !NavigationPolicy.restorable(conversation).equals(conversation))
                    throw new IOException("任务对话地址无效");
            }
            JSONArray files = job.getJSONArray("files");
            if (files.length() > 20) throw new IOException("任务附件过多");
            // Within one job, asset ids, stage ids and upload names must each be distinct. Names
            // are compared lowercased with Locale.ROOT, so "A.txt" and "a.txt" collide regardless
            // of the default locale.
            Set<String> fileIds = new HashSet<>();
            Set<String> stages = new HashSet<>();
            Set<String> names = new HashSet<>();
            long total = 0L;
            for (int file = 0; file < files.length(); file++) {
                JSONObject entry = files.getJSONObject(file);
                String assetId = entry.getString("assetId");
                String stage = entry.getString("stageId");
                String uploadName = entry.getString("uploadName");
                WorkspaceState.profile(assetId);
                WorkspaceState.profile(stage);
                // Every attachment must belong to the job's source account, and both file names
                // must already equal what AssetLedger.filename returns for them.
                if (!fileIds.add(assetId) || !stages.add(stage)
                        || !names.add(uploadName.toLowerCase(Locale.ROOT))
                        || !entry.getString("sourceAccountId").equals(job.getString("sourceAccountId"))
                        || !AssetLedger.filename(uploadName).equals(uploadName)
                        || !AssetLedger.filename(entry.getString("name")).equals(entry.getString("name"))
                        || !entry.getString("sha256").matches("[a-f0-9]{64}"))
                    throw new IOException("任务附件归属或格式无效");
                for (String mime : new String[] {"mime", "uploadMime"})
                    if (!entry.getString(mime).matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+"))
                        throw new IOException("附件类型无效");
                long size = integer(entry, "size");
                // Because of short-circuiting, the running total only grows when the single-file
                // check passes; either failure throws, so total never has to be rolled back.
                if (size > HandoffRequest.MAX_FILE || (total += size) > HandoffRequest.MAX_TOTAL)
                    throw new IOException("任务附件超过大小限制");
            }
        }
        return store;
    }

    /**
     * Only the file's name is passed, resolved through HandoffFiles.regular under root with the
     * same 25 MiB figure that validate enforces.
     */
    private byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(HandoffFiles.regular(root, file.getName(), 25 * 1024 * 1024).toPath());
    }

    /**
     * Returns the current ledger, creating or repairing the index on disk as a side effect.
     */
    private JSONObject read() throws Exception {
        HandoffFiles.directory(root, false);
        HandoffFiles.directory(payloads, false);
        HandoffFiles.directory(fences, false);
        // With both index and backup gone, a fresh empty ledger is created only if the payload and
        // fence directories list as empty and staging is empty or absent. Leftover data means jobs
        // were lost, so the method refuses rather than forget jobs that might then be sent again.
        // list returns null on an I/O error, which counts as a refusal for payloads and fences.
        if (!index.exists() && !backup.exists()) {
            String[] payloadFiles = payloads.list();
            String[] fenceFiles = fences.list();
            String[] staging = new File(root, "staging").list();
            if (payloadFiles == null || payloadFiles.length > 0
                    || fenceFiles == null || fenceFiles.length > 0
                    || staging != null && staging.length > 0)
                throw new IOException("任务索引缺失，已保留数据并停止自动发送");
            JSONObject initial = new JSONObject().put("schema", 1).put("jobs", new JSONArray());
            atomic(index, initial.toString().getBytes(StandardCharsets.UTF_8));
            return initial;
        }
        // A bad or missing index falls back to the backup. If the backup is also unreadable, the
        // error wraps the backup failure.
        try { return validate(bytes(index)); } catch (Exception primary) {
            JSONObject previous;
            try { previous = validate(bytes(backup)); } catch (Exception archive) {
                throw new IOException("任务记录和备份不可读，已停止自动发送，请保留应用数据", archive);
            }
            // The rejected index is moved aside under a unique corrupt name before the backup
            // contents are rewritten as the index. A symbolic-link index is never moved, and the
            // original error is rethrown instead.
            if (index.exists()) {
                if (Files.isSymbolicLink(index.toPath())) throw primary;
                Files.move(index.toPath(), new File(root, "jobs.corrupt-" + WorkspaceState.id() + ".json").toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
            }
            atomic(index, previous.toString().getBytes(StandardCharsets.UTF_8));
            return previous;
        }
    }

    /**
     * Writes a unique temporary file in the same directory, then renames it over the target, so
     * readers see either the old or the new content.
     */
    private void atomic(File output, byte[] data) throws Exception {
        HandoffFiles.directory(output.getParentFile(), false);
        if (Files.isSymbolicLink(output.toPath())) throw new IOException("任务文件不能是链接");
        File temp = new File(output.getParentFile(), output.getName() + "." + WorkspaceState.id() + ".tmp");
        try {
            // CREATE_NEW and NOFOLLOW_LINKS refuse to reuse an existing file or to follow a link
            // at the temporary path.
            try (FileChannel channel = FileChannel.open(temp.toPath(), StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
            Files.move(temp.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally { Files.deleteIfExists(temp.toPath()); }
    }

    /**
     * The new bytes are validated before anything is written. The current index is copied to the
     * backup only if it validates, otherwise the save aborts. Writing the backup before the index
     * means a crash in between leaves the backup holding the old ledger.
     */
    private void save(JSONObject store) throws Exception {
        byte[] encoded = store.toString().getBytes(StandardCharsets.UTF_8);
        validate(encoded);
        if (index.exists()) {
            byte[] previous = bytes(index);
            validate(previous);
            atomic(backup, previous);
        }
        atomic(index, encoded);
    }

    /**
     * Returns the live object inside store, not a copy, so callers change it in place and then
     * save the whole store.
     */
    private JSONObject record(JSONObject store, String id) throws Exception {
        WorkspaceState.profile(id);
        JSONArray jobs = store.getJSONArray("jobs");
        for (int index = 0; index < jobs.length(); index++)
            if (jobs.getJSONObject(index).getString("id").equals(id)) return jobs.getJSONObject(index);
        throw new IOException("处理任务不存在");
    }

    JSONObject get(String id) throws Exception {
        synchronized (LOCK) { return clone(record(read(), id)); }
    }

    /**
     * Jobs where the account is either the source or the target, newest first by createdAt; a
     * missing createdAt sorts as 0.
     */
    List<JSONObject> list(String accountId) throws Exception {
        synchronized (LOCK) {
            WorkspaceState.profile(accountId);
            JSONArray jobs = read().getJSONArray("jobs");
            List<JSONObject> result = new ArrayList<>();
            for (int index = 0; index < jobs.length(); index++) {
                JSONObject job = jobs.getJSONObject(index);
                if (job.getString("sourceAccountId").equals(accountId)
                        || job.getString("targetAccountId").equals(accountId)) result.add(clone(job));
            }
            result.sort((left, right) ->
                    Long.compare(right.optLong("createdAt"), left.optLong("createdAt")));
            return result;
        }
    }

    /**
     * Idempotent per requestId: a second call with the same id and fingerprint returns the
     * existing record and writes nothing, while the same id with a different fingerprint throws.
     * The prompt must be non-blank and at most 64000 characters.
     */
    JSONObject create(JSONObject source, JSONArray snapshot, String sourceName, String targetName, String label, String prompt) throws Exception {
        JSONObject request = HandoffRequest.normalize(source);
        if (prompt.trim().isEmpty() || prompt.length() > 64000)
            throw new IOException("任务指令为空或过长");
        String id = request.getString("requestId");
        String fingerprint = HandoffRequest.fingerprint(request);
        synchronized (LOCK) {
            JSONObject store = read();
            JSONArray jobs = store.getJSONArray("jobs");
            for (int index = 0; index < jobs.length(); index++) {
                if (jobs.getJSONObject(index).getString("id").equals(id)) {
                    JSONObject existing = jobs.getJSONObject(index);
                    if (!existing.getString("fingerprint").equals(fingerprint))
                        throw new IOException("同一任务标识不能更改文件、目标账号或要求");
                    return clone(existing);
                }
            }
            if (jobs.length() >= 1000) throw new IOException("任务记录已达 1000 条，请先整理");
            // The snapshot must list exactly the request's assetIds, in the same order.
            if (snapshot.length() != request.getJSONArray("assetIds").length())
                throw new IOException("任务附件快照不一致");
            for (int index = 0; index < snapshot.length(); index++)
                if (!snapshot.getJSONObject(index).getString("assetId")
                        .equals(request.getJSONArray("assetIds").getString(index)))
                    throw new IOException("任务附件顺序不一致");
            // The launch token is kept only in the encrypted payload; the ledger stores its hash,
            // so claim can check a presented token against both.
            String launchToken = WorkspaceState.id();
            JSONObject stored = new JSONObject()
                    .put("request", request)
                    .put("files", new JSONArray(snapshot.toString()))
                    .put("prompt", prompt)
                    .put("launchToken", launchToken)
                    .put("uploadToken", WorkspaceState.id())
                    .put("marker", WorkspaceState.id());
            long now = System.currentTimeMillis();
            JSONObject record = new JSONObject()
                    .put("id", id).put("fingerprint", fingerprint)
                    .put("sourceName", sourceName).put("targetName", targetName)
                    .put("label", label).put("status", "preparing")
                    .put("message", "正在校验选中的文件与目标账号")
                    .put("createdAt", now).put("updatedAt", now)
                    .put("files", new JSONArray(snapshot.toString()))
                    .put("promptSha256", HandoffRequest.hash(prompt.getBytes(StandardCharsets.UTF_8)))
                    .put("launchHash", HandoffRequest.hash(launchToken.getBytes(StandardCharsets.UTF_8)));
            for (String name : new String[] {"sourceAccountId", "targetAccountId", "sourceStorageId", "targetStorageId"})
                record.put(name, request.getString(name));
            jobs.put(record);
            // The new ledger is validated before any file is written, so bad input leaves nothing
            // on disk.
            validate(store.toString().getBytes(StandardCharsets.UTF_8));
            File payload = new File(payloads, id + ".bin");
            // A payload file left over for this id is never replaced.
            if (payload.exists()) throw new IOException("任务加密内容已存在，禁止覆盖");
            atomic(payload, cipher.seal(id, stored.toString()));
            // If the ledger save fails, the sealed payload is removed so it does not outlive the
            // failed write.
            try { save(store); } catch (Exception failure) {
                Files.deleteIfExists(payload.toPath());
                throw failure;
            }
            return clone(record);
        }
    }

    /**
     * Decrypts a job's payload and cross-checks it against the ledger record: request fingerprint,
     * prompt hash, the four account and storage ids, and each attachment's fields and size in the
     * same order. Any difference throws, so a payload that does not match its record is never
     * returned.
     */
    JSONObject payload(String id) throws Exception {
        synchronized (LOCK) {
            JSONObject job = record(read(), id);
            byte[] encrypted = Files.readAllBytes(HandoffFiles.regular(payloads, id + ".bin", 525312L).toPath());
            JSONObject stored = new JSONObject(cipher.open(id, encrypted));
            JSONObject request = HandoffRequest.normalize(stored.getJSONObject("request"));
            String prompt = HandoffRequest.string(stored, "prompt", 64000, true);
            if (!HandoffRequest.fingerprint(request).equals(job.getString("fingerprint"))
                    || !HandoffRequest.hash(prompt.getBytes(StandardCharsets.UTF_8)).equals(job.getString("promptSha256")))
                throw new IOException("任务加密内容与记录不一致");
            for (String name : new String[] {"sourceAccountId", "targetAccountId", "sourceStorageId", "targetStorageId"})
                if (!job.getString(name).equals(request.getString(name)))
                    throw new IOException("任务账号与加密授权不一致");
            JSONArray storedFiles = stored.getJSONArray("files");
            JSONArray queuedFiles = job.getJSONArray("files");
            if (storedFiles.length() != queuedFiles.length()) throw new IOException("任务附件与加密授权不一致");
            for (int index = 0; index < storedFiles.length(); index++) {
                JSONObject decrypted = storedFiles.getJSONObject(index);
                JSONObject durable = queuedFiles.getJSONObject(index);
                for (String field : new String[] {"assetId", "sourceAccountId", "stageId", "name", "uploadName", "mime", "uploadMime", "sha256"})
                    if (!decrypted.getString(field).equals(durable.getString(field)))
                        throw new IOException("任务附件与加密授权不一致");
                if (decrypted.getLong("size") != durable.getLong("size"))
                    throw new IOException("任务附件大小与加密授权不一致");
            }
            // The three tokens must pass the same WorkspaceState.profile check that ids do.
            for (String name : new String[] {"launchToken", "uploadToken", "marker"}) WorkspaceState.profile(stored.getString(name));
            return stored;
        }
    }

    /**
     * General status step. Moving into sending is always refused here, so beginSend, which writes
     * the fence, is the only way to reach it. Any move out of a terminal status throws because its
     * NEXT list is empty.
     */
    JSONObject transition(String id, String status, String message) throws Exception {
        synchronized (LOCK) {
            JSONObject store = read();
            JSONObject job = record(store, id);
            if (status.equals("sending") || !NEXT.get(job.getString("status")).contains(status))
                throw new IOException("任务已结束或状态冲突，禁止重复发送");
            job.put("status", status).put("message", message).put("updatedAt", System.currentTimeMillis());
            save(store);
            return clone(job);
        }
    }

    /**
     * Moves a ready job to opening only if it has no fence, the token equals the payload's
     * launchToken, and the token's hash equals launchHash. MessageDigest.isEqual compares in time
     * independent of where the bytes differ. The nested payload call re-enters the same monitor,
     * which synchronized allows.
     */
    JSONObject claim(String id, String token) throws Exception {
        synchronized (LOCK) {
            WorkspaceState.profile(token);
            JSONObject store = read();
            JSONObject job = record(store, id);
            JSONObject stored = payload(id);
            if (fenced(job) || !job.getString("status").equals("ready")
                    || !MessageDigest.isEqual(token.getBytes(StandardCharsets.US_ASCII),
                            stored.getString("launchToken").getBytes(StandardCharsets.US_ASCII))
                    || !MessageDigest.isEqual(job.getString("launchHash").getBytes(StandardCharsets.US_ASCII),
                            HandoffRequest.hash(token.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.US_ASCII)))
                throw new IOException("任务授权无效或已经执行，不会重复发送");
            job.put("status", "opening").put("message", "正在目标账号新建对话")
                    .put("updatedAt", System.currentTimeMillis());
            save(store);
            return clone(job);
        }
    }

    /**
     * A tab can be bound once, and only while the job is opening; beginSend later requires it.
     */
    void bindTab(String id, String tabId) throws Exception {
        synchronized (LOCK) {
            WorkspaceState.profile(tabId);
            JSONObject store = read();
            JSONObject job = record(store, id);
            if (!job.getString("status").equals("opening") || job.has("tabId"))
                throw new IOException("任务标签页已绑定");
            job.put("tabId", tabId).put("updatedAt", System.currentTimeMillis());
            save(store);
        }
    }

    /** Returns whether a send marker exists for the job; a mismatched marker stops processing. */
    private boolean fenced(JSONObject job) throws Exception {
        // A fence whose id or prompt hash differs from the job throws rather than returning false,
        // which halts every caller.
        File file = new File(fences, job.getString("id") + ".json");
        if (!file.exists()) return false;
        JSONObject fence = new JSONObject(new String(Files.readAllBytes(
                HandoffFiles.regular(fences, file.getName(), 2048).toPath()), StandardCharsets.UTF_8));
        if (!job.getString("id").equals(fence.getString("id"))
                || !job.getString("promptSha256").equals(fence.getString("promptSha256")))
            throw new IOException("发送标记与任务不一致，已停止自动发送");
        return true;
    }

    /**
     * Requires a drafting job with a bound tab and no fence. The fence is created with CREATE_NEW
     * and forced to disk before the sending status is saved. A crash between the two leaves a
     * fenced drafting job, which recover and failure then mark uncertain instead of allowing
     * another send.
     */
    void beginSend(String id) throws Exception {
        synchronized (LOCK) {
            JSONObject store = read();
            JSONObject job = record(store, id);
            if (!job.getString("status").equals("drafting") || !job.has("tabId") || fenced(job))
                throw new IOException("任务尚未准备好或已经尝试发送");
            byte[] fence = new JSONObject().put("id", id)
                    .put("promptSha256", job.getString("promptSha256"))
                    .put("tabId", job.getString("tabId")).toString().getBytes(StandardCharsets.UTF_8);
            try (FileChannel channel = FileChannel.open(new File(fences, id + ".json").toPath(),
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                ByteBuffer buffer = ByteBuffer.wrap(fence);
                while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
            job.put("status", "sending").put("message", "正在发送一次，结果不确定时不会重发")
                    .put("updatedAt", System.currentTimeMillis());
            save(store);
        }
    }

    /**
     * Submitted jobs are left as they are. A fenced or sending job becomes uncertain with a fixed
     * message, and the caller's message is ignored. Other inactive statuses are left unchanged.
     * Active jobs become cancelled or failed depending on the flag.
     */
    void failure(String id, String message, boolean cancelled) throws Exception {
        synchronized (LOCK) {
            JSONObject store = read();
            JSONObject job = record(store, id);
            if (job.getString("status").equals("submitted")) return;
            boolean uncertain = fenced(job) || job.getString("status").equals("sending");
            if (!uncertain && !ACTIVE.contains(job.getString("status"))) return;
            job.put("status", uncertain ? "uncertain" : (cancelled ? "cancelled" : "failed"))
                    .put("message", uncertain ? "发送结果待确认，请检查目标对话；应用不会自动重发" : message)
                    .put("updatedAt", System.currentTimeMillis());
            save(store);
        }
    }

    /**
     * Only a sending job can be marked submitted, and the address is stored in its restorable
     * form, which validate later requires.
     */
    void submitted(String id, String conversationUrl) throws Exception {
        synchronized (LOCK) {
            if (!NavigationPolicy.chat(conversationUrl)) throw new IOException("目标对话地址无效");
            JSONObject store = read();
            JSONObject job = record(store, id);
            if (!job.getString("status").equals("sending")) throw new IOException("任务不处于发送阶段");
            job.put("status", "submitted").put("conversationURL", NavigationPolicy.restorable(conversationUrl))
                    .put("message", "网页已显示本次用户消息；模型结果请在对话中查看")
                    .put("updatedAt", System.currentTimeMillis());
            save(store);
        }
    }

    /**
     * Closes jobs left open by a previous run and returns their ids. Active jobs become
     * interrupted, or uncertain if they were sending. Fenced jobs not already submitted or
     * uncertain become uncertain, including failed, cancelled or interrupted ones.
     */
    List<String> recover() throws Exception {
        synchronized (LOCK) {
            JSONObject store = read();
            JSONArray jobs = store.getJSONArray("jobs");
            List<String> interrupted = new ArrayList<>();
            for (int index = 0; index < jobs.length(); index++) {
                JSONObject job = jobs.getJSONObject(index);
                boolean fenced = fenced(job);
                if (!ACTIVE.contains(job.getString("status")) && !(fenced
                        && !job.getString("status").equals("submitted")
                        && !job.getString("status").equals("uncertain"))) continue;
                boolean uncertain = fenced || job.getString("status").equals("sending");
                // A fence written before the ledger recorded a tab still holds the tabId, so it is
                // copied back onto the job.
                if (fenced && !job.has("tabId")) {
                    JSONObject fence = new JSONObject(new String(Files.readAllBytes(HandoffFiles
                            .regular(fences, job.getString("id") + ".json", 2048).toPath()), StandardCharsets.UTF_8));
                    WorkspaceState.profile(fence.getString("tabId"));
                    job.put("tabId", fence.getString("tabId"));
                }
                job.put("status", uncertain ? "uncertain" : "interrupted")
                        .put("message", uncertain ? "上次发送结果不确定，请检查目标对话；不会自动重发"
                                : "上次任务已中断，原始文件保留；不会自动继续发送")
                        .put("updatedAt", System.currentTimeMillis());
                interrupted.add(job.getString("id"));
            }
            // The ledger is rewritten only when at least one job changed.
            if (!interrupted.isEmpty()) save(store);
            return interrupted;
        }
    }

    /**
     * Reads without the lock; ACTIVE is filled once at class load and never modified afterwards.
     */
    static boolean active(String status) { return ACTIVE.contains(status); }
}
