/*
 * Keeps a per-account ledger of stored files: index.json under assets/<accountId> records each
 * asset's name, MIME type, size, SHA-256, status and flags, while contents sit beside it as
 * <id>.part during import and <id>.bin once ready. Index reads go through read(), which validates
 * and can fall back to index.backup.json; changes go through write(), which validates, copies the
 * previous index to the backup and swaps in the new one by atomic move. One static LOCK serializes
 * index access across all instances. importCopy and verifiedFile do their slow streaming outside
 * the lock, between two locked index checks.
 */
package com.daltano.chatgpt.profiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class AssetLedger {
    /**
     * Cap on one asset's byte count, enforced while streaming an import and again by validate on
     * every recorded size.
     */
    static final long MAX_FILE = 256L * 1024 * 1024;
    /**
     * MAX_INDEX bounds the bytes read or written for an index file; MAX_RECORDS bounds entries,
     * and importCopy refuses a new record once the count reaches it.
     */
    private static final int MAX_INDEX = 16 * 1024 * 1024, MAX_RECORDS = 5000;
    /**
     * Static, so separate instances, including ones for the same account, serialize their index
     * reads and writes; it also guards ACTIVE_IMPORTS.
     */
    private static final Object LOCK = new Object();
    /**
     * validate rejects any record whose status or source falls outside these sets.
     */
    private static final Set<String> STATUSES = new HashSet<>(Arrays.asList("processing", "ready", "interrupted", "failed", "deleting"));
    private static final Set<String> SOURCES = new HashSet<>(Arrays.asList("import", "download", "conversion"));
    // Keys are "<account directory>:<asset id>" for imports still running in this process.
    private static final Set<String> ACTIVE_IMPORTS = new HashSet<>();
    final String accountId;
    private final File root;
    private final File directory;
    private final File index;
    private final File backup;
    /**
     * Set by the constructor or read() when an index was restored or stray data files were found;
     * it stays null otherwise. Volatile so a value set under LOCK is visible to threads that read
     * it without the lock.
     */
    volatile String recoveryNotice;

    AssetLedger(File baseDirectory, String accountId) throws Exception {
        WorkspaceState.profile(accountId);
        this.accountId = accountId;
        // The canonical base keeps the canonical-equals-absolute checks in safeDirectory and
        // regular consistent for every path derived from it.
        File base = baseDirectory.getCanonicalFile();
        root = new File(base, "assets");
        directory = new File(root, accountId);
        index = new File(directory, "index.json");
        backup = new File(directory, "index.backup.json");
        synchronized (LOCK) {
            safeDirectory(root);
            safeDirectory(directory);
            JSONObject state = read();
            JSONArray records = state.getJSONArray("records");
            boolean changed = false;
            // A record still "processing" whose key no running import in this process has
            // registered is left over from an earlier run and becomes "interrupted". A live import
            // keeps its status because it is in ACTIVE_IMPORTS.
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                if (record.getString("status").equals("processing") && !ACTIVE_IMPORTS.contains(directory.getPath() + ":" + record.getString("id"))) {
                    record.put("status", "interrupted");
                    changed = true;
                }
            }
            if (changed) write(state);
            // Any .bin or .part file whose stem matches no record id, e.g. "abc.part" with no
            // record "abc", only sets a notice; the file is kept.
            Set<String> known = new HashSet<>();
            records = state.getJSONArray("records");
            for (int i = 0; i < records.length(); i++) known.add(records.getJSONObject(i).getString("id"));
            String[] files = directory.list((d, n) -> n.endsWith(".bin") || n.endsWith(".part"));
            if (files != null) for (String name : files) if (!known.contains(name.substring(0, name.lastIndexOf('.')))) {
                recoveryNotice = "部分文件未编入恢复索引，已保留原件。请保留应用数据并反馈，勿清除应用存储。";
                break;
            }
        }
    }

    static String filename(String raw) {
        String slashNormalized = safe(raw).replace('\\', '/');
        // Only the last segment after a slash or backslash is kept. It is NFC-normalized; control,
        // bidi override/isolate and Windows-reserved characters become underscores; trailing dots
        // and spaces are dropped.
        String name = Normalizer.normalize(slashNormalized.substring(slashNormalized.lastIndexOf('/') + 1), Normalizer.Form.NFC)
                .replaceAll("[\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069<>:\"|?*]", "_")
                .trim().replaceAll("[. ]+$", "");
        if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "未命名文件";
        // Windows device names with or without an extension get a leading underscore, e.g.
        // "CON.txt" becomes "_CON.txt".
        if (name.matches("(?i)^(con|prn|aux|nul|com[1-9¹²³]|lpt[1-9¹²³]|conin\\$|conout\\$)(?:\\..*)?$")) name = "_" + name;
        int dot = name.lastIndexOf('.');
        // The extension is kept only if the dot is not the first character and the extension is at
        // most 24 UTF-8 bytes, so ".bashrc" is treated as a base with no extension.
        String ext = dot <= 0 || name.substring(dot).getBytes(StandardCharsets.UTF_8).length > 24 ? "" : name.substring(dot);
        String base = ext.isEmpty() ? name : name.substring(0, dot);
        StringBuilder out = new StringBuilder();
        // The byte budget starts with the extension's length, so base plus extension stays within
        // 180 UTF-8 bytes. The base is cut whole code points at a time, so surrogate pairs stay
        // intact. Example: 200 'a' plus ".txt" starts at 4 used, keeps 176 a's, and yields a
        // 180-byte name.
        int used = ext.getBytes(StandardCharsets.UTF_8).length;
        for (int i = 0; i < base.length(); ) {
            int cp = base.codePointAt(i);
            String part = new String(Character.toChars(cp));
            int bytes = part.getBytes(StandardCharsets.UTF_8).length;
            if (used + bytes > 180) break;
            used += bytes;
            out.append(part);
            i += Character.charCount(cp);
        }
        // A cut base with no extension must not end on a dot or space, or the name would not
        // come back unchanged from filename().
        String cut = out.append(ext).toString().replaceAll("[. ]+$", "");
        return cut.isEmpty() ? "未命名文件" : cut;
    }

    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * Suffix match on the lowercased name, tried in table order, where the first hit wins;
     * importCopy consults it only when no usable content type was given.
     */
    private static String inferredMime(String name) {
        String lower = safe(name).toLowerCase(Locale.ROOT);
        String[][] map = {{".png", "image/png"}, {".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}, {".webp", "image/webp"}, {".gif", "image/gif"}, {".avif", "image/avif"}, {".svg", "image/svg+xml"}, {".pdf", "application/pdf"}, {".html", "text/html"}, {".htm", "text/html"}, {".md", "text/markdown"}, {".txt", "text/plain"}, {".json", "application/json"}, {".csv", "text/csv"}};
        for (String[] item : map) if (lower.endsWith(item[0])) return item[1];
        return "application/octet-stream";
    }

    /**
     * Creates one level with mkdir, so the parent must already exist. The
     * canonical-equals-absolute test rejects a directory reached through a symlinked ancestor.
     */
    private static void safeDirectory(File directory) throws Exception {
        if (Files.isSymbolicLink(directory.toPath())) throw new IOException("资产目录不能是符号链接");
        if (!directory.exists() && !directory.mkdir()) throw new IOException("无法创建资产目录");
        if (!directory.isDirectory() || !directory.getCanonicalFile().equals(directory.getAbsoluteFile())) throw new IOException("资产目录无效");
    }

    private void directories() throws Exception { safeDirectory(root); safeDirectory(directory); }
    /**
     * Checks the ledger directories first, then requires a non-symlink regular file at its
     * canonical path, no larger than maximum.
     */
    private void regular(File file, long maximum) throws Exception {
        directories();
        if (Files.isSymbolicLink(file.toPath()) || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) || !file.getCanonicalFile().equals(file.getAbsoluteFile()) || file.length() > maximum) throw new IOException("资产文件路径或大小无效");
    }

    /**
     * The id goes through WorkspaceState.profile before it becomes part of a path; partial selects
     * the in-progress .part name over the finished .bin.
     */
    private File file(String id, boolean partial) { WorkspaceState.profile(id); return new File(directory, id + (partial ? ".part" : ".bin")); }

    /**
     * Parses and checks the whole index and throws on the first problem, so one bad record rejects
     * the entire file and read() turns to the backup.
     */
    private JSONObject validate(byte[] bytes) throws Exception {
        if (bytes.length > MAX_INDEX) throw new IOException("资产索引过大");
        JSONObject state = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (state.getInt("schema") != 1 || !accountId.equals(state.getString("accountId"))) throw new IOException("资产索引归属无效");
        JSONArray records = state.getJSONArray("records");
        if (records.length() > MAX_RECORDS) throw new IOException("资产数量超过上限");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            String id = record.getString("id"); WorkspaceState.profile(id);
            // Comparing getDouble with getLong rejects fractional numbers, e.g. a size of 10.5.
            // Names must come back unchanged from filename(), and mime must be a lowercase
            // type/subtype of at most 150 characters.
            if (!ids.add(id) || !accountId.equals(record.getString("accountId")) || !filename(record.getString("name")).equals(record.getString("name")) || !(record.get("size") instanceof Number) || record.getDouble("size") != record.getLong("size") || record.getLong("size") < 0 || record.getLong("size") > MAX_FILE || !(record.get("createdAt") instanceof Number) || record.getDouble("createdAt") != record.getLong("createdAt") || record.getLong("createdAt") < 0 || !STATUSES.contains(record.getString("status")) || !(record.get("trashed") instanceof Boolean) || !(record.get("favorite") instanceof Boolean) || record.getString("mime").length() > 150 || !record.getString("mime").matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+") || !SOURCES.contains(record.getString("source"))) throw new IOException("资产索引格式无效");
            // Only ready records need a digest; processing records carry an empty sha256 until the
            // import finishes.
            if (record.getString("status").equals("ready") && !record.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException("资产摘要无效");
            if (record.has("parentId")) WorkspaceState.profile(record.getString("parentId"));
        }
        return state;
    }

    /**
     * Going through regular refuses symlinks and files over MAX_INDEX before any bytes are read.
     */
    private byte[] bytes(File file) throws Exception { regular(file, MAX_INDEX); return Files.readAllBytes(file.toPath()); }

    private JSONObject read() throws Exception {
        directories();
        // With no index, a valid backup is restored. Otherwise an index is created empty only when
        // the directory holds no .bin or .part files, and a failed listing also refuses, so
        // existing content is never left without records.
        if (!index.exists()) {
            if (backup.exists()) {
                JSONObject recovered = validate(bytes(backup));
                atomic(index, recovered.toString().getBytes(StandardCharsets.UTF_8));
                recoveryNotice = "资产索引已从有效备份恢复，请核对最近的文件。";
                return recovered;
            }
            String[] residual = directory.list((d, n) -> n.endsWith(".bin") || n.endsWith(".part"));
            if (residual == null || residual.length > 0) throw new IOException("资产索引缺失，已保留文件并停止创建空库");
            JSONObject empty = new JSONObject().put("schema", 1).put("accountId", accountId).put("records", new JSONArray());
            atomic(index, empty.toString().getBytes(StandardCharsets.UTF_8));
            return empty;
        }
        // If the index fails to validate, recovery needs a valid backup; if the backup is also
        // invalid, its validation error propagates and the damaged index stays in place.
        try { return validate(bytes(index)); }
        catch (Exception error) {
            if (!backup.exists()) throw new IOException("资产索引损坏，请保留应用数据", error);
            JSONObject recovered = validate(bytes(backup));
            recoveryNotice = "资产索引已从有效备份恢复，损坏原件已保留，请核对最近的文件。";
            // A symlinked index is never moved; the original validation error is rethrown instead.
            if (Files.isSymbolicLink(index.toPath())) throw error;
            // The damaged index is kept under a random name rather than deleted, and only then
            // replaced with the backup's contents.
            Files.move(index.toPath(), new File(directory, "index.corrupt-" + UUID.randomUUID() + ".json").toPath(), StandardCopyOption.ATOMIC_MOVE);
            atomic(index, recovered.toString().getBytes(StandardCharsets.UTF_8));
            return recovered;
        }
    }

    private void atomic(File target, byte[] bytes) throws Exception {
        directories();
        if (bytes.length > MAX_INDEX || Files.isSymbolicLink(target.toPath())) throw new IOException("资产索引路径或大小无效");
        // The temporary file lives in the same directory as the target so ATOMIC_MOVE can rename
        // it. CREATE_NEW with a random name never reuses an existing file.
        File temporary = new File(directory, target.getName() + "." + UUID.randomUUID() + ".tmp");
        // Data is forced to disk before the move, so the target is replaced only by fully written
        // bytes.
        try { try (FileChannel channel = FileChannel.open(temporary.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) { ByteBuffer buffer = ByteBuffer.wrap(bytes); while (buffer.hasRemaining()) channel.write(buffer); channel.force(true); }
            // The finally clause removes the temporary file after a failed write or move; after a
            // successful move there is nothing left to delete.
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); } finally { Files.deleteIfExists(temporary.toPath()); }
    }

    private void write(JSONObject state) throws Exception {
        // The new state is validated before anything on disk changes.
        byte[] bytes = state.toString().getBytes(StandardCharsets.UTF_8); validate(bytes);
        // The current index must itself validate before it becomes the backup, otherwise write
        // throws. Writing the backup before the index means a crash between the two leaves the old
        // index intact.
        if (index.exists()) { byte[] old = bytes(index); validate(old); atomic(backup, old); }
        atomic(index, bytes);
    }

    /**
     * Returns the live object inside state, so callers edit it in place and then pass the same
     * state to write().
     */
    private JSONObject record(JSONObject state, String id) throws Exception {
        WorkspaceState.profile(id); JSONArray records = state.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) if (records.getJSONObject(i).getString("id").equals(id)) return records.getJSONObject(i);
        throw new IOException("文件不属于当前账号或已移除");
    }

    List<JSONObject> list() throws Exception {
        // The toString round trip gives callers independent copies. They are sorted newest first
        // by createdAt.
        synchronized (LOCK) { JSONArray records = read().getJSONArray("records"); List<JSONObject> out = new ArrayList<>(); for (int i = 0; i < records.length(); i++) out.add(new JSONObject(records.getJSONObject(i).toString())); out.sort((a,b)->Long.compare(b.optLong("createdAt"), a.optLong("createdAt"))); return out; }
    }
    JSONObject get(String id) throws Exception { synchronized (LOCK) { return new JSONObject(record(read(), id).toString()); } }

    /**
     * Same import with no context check.
     */
    JSONObject importCopy(InputStream input, String displayName, String contentType, String source, String parentId) throws Exception { return importCopy(input, displayName, contentType, source, parentId, () -> true); }

    /**
     * The import runs in three phases: a locked step adds a "processing" record; an unlocked step
     * streams into <id>.part; a final locked step rechecks everything and publishes the file as
     * ready.
     */
    JSONObject importCopy(InputStream input, String displayName, String contentType, String source, String parentId, BooleanSupplier contextValid) throws Exception {
        if (input == null) throw new IOException("无法读取选中文件");
        // try-with-resources closes the caller's stream on every path.
        try (InputStream stream = input) {
            String id = WorkspaceState.id(); String parentSha;
            synchronized (LOCK) {
                if (!contextValid.getAsBoolean()) throw new IOException("账号或任务已改变，已停止导入");
                JSONObject state = read(); JSONArray records = state.getJSONArray("records"); if (records.length() >= MAX_RECORDS) throw new IOException("资产库已满，请先整理回收站");
                // The parent's digest is captured now so the final phase can detect the parent
                // being replaced or changed during the copy.
                if (parentId != null) { JSONObject parent = record(state, parentId); if (!parent.getString("status").equals("ready") || parent.getBoolean("trashed")) throw new IOException("原文件尚未就绪或已在回收站"); parentSha = parent.getString("sha256"); } else parentSha = null;
                // Parameters are stripped and the type lowercased, e.g. "Text/HTML; charset=utf-8"
                // becomes "text/html".
                String mime = contentType == null ? "application/octet-stream" : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                if (!mime.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+") || mime.length() > 150) mime = "application/octet-stream";
                if (mime.equals("application/octet-stream")) mime = inferredMime(filename(displayName));
                // Source is "download" only when requested; anything else becomes "conversion"
                // when a parent is given, else "import".
                JSONObject record = new JSONObject().put("id", id).put("accountId", accountId).put("name", filename(displayName)).put("mime", mime).put("status", "processing").put("size", 0).put("sha256", "").put("createdAt", System.currentTimeMillis()).put("favorite", false).put("trashed", false).put("source", "download".equals(source) ? "download" : parentId != null ? "conversion" : "import");
                // The write and the ACTIVE_IMPORTS entry happen under one lock hold, so a
                // constructor can never see this record as processing without its key.
                if (parentId != null) record.put("parentId", parentId); records.put(record); write(state); ACTIVE_IMPORTS.add(directory.getPath() + ":" + id);
            }
            // CREATE_NEW makes the open fail if a .part with this id already exists; the catch
            // then marks the record failed.
            File part = file(id, true); MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0;
            // The interrupt flag is polled per 32 KiB chunk. The running total is checked before
            // hashing, so the copy stops within one chunk of exceeding MAX_FILE.
            try { try (FileChannel channel = FileChannel.open(part.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) { byte[] data = new byte[32768]; int count; while ((count = stream.read(data)) != -1) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("导入已取消"); total += count; if (total > MAX_FILE) throw new IOException("单文件上限为 256 MiB"); digest.update(data, 0, count); ByteBuffer buffer = ByteBuffer.wrap(data, 0, count); while (buffer.hasRemaining()) channel.write(buffer); } channel.force(true); }
                StringBuilder hex = new StringBuilder(); for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
                // The lock was released while copying, so trash flags, context and the parent may
                // have changed. Everything is rechecked, and the .part is moved to .bin before the
                // record is marked ready with its size and digest.
                synchronized (LOCK) { JSONObject state = read(); JSONObject record = record(state, id); if (!contextValid.getAsBoolean() || !record.getString("status").equals("processing") || record.getBoolean("trashed")) throw new IOException("资产任务已取消"); if (parentId != null) { JSONObject parent = record(state, parentId); if (!parent.getString("status").equals("ready") || parent.getBoolean("trashed") || !parent.getString("sha256").equals(parentSha)) throw new IOException("转换原文件已改变或移除"); } regular(part, MAX_FILE); Files.move(part.toPath(), file(id,false).toPath(), StandardCopyOption.ATOMIC_MOVE); record.put("status", "ready").put("size", total).put("sha256", hex.toString()); write(state); return new JSONObject(record.toString()); }
            } catch (Exception error) { synchronized (LOCK) { JSONObject state = read(); JSONObject record = record(state, id); if (record.getString("status").equals("processing")) { record.put("status", "failed"); write(state); } } throw new IOException("导入或下载未完成，原文件未修改。单文件上限 256 MiB。", error); }
            finally { synchronized (LOCK) { ACTIVE_IMPORTS.remove(directory.getPath() + ":" + id); } if (part.exists() && !Files.isSymbolicLink(part.toPath())) Files.deleteIfExists(part.toPath()); }
        }
    }

    File verifiedFile(String id) throws Exception {
        // The snapshot is taken under the lock, then hashing runs without it so other ledger calls
        // are not blocked by a large file.
        JSONObject recordSnapshot; File file; synchronized (LOCK) { recordSnapshot = new JSONObject(record(read(), id).toString()); if (!recordSnapshot.getString("status").equals("ready") || recordSnapshot.getBoolean("trashed")) throw new IOException("文件尚未就绪或已在回收站"); file = file(id,false); regular(file, MAX_FILE); }
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0;
        try (InputStream input = Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS)) { byte[] data = new byte[32768]; int count; while ((count = input.read(data)) != -1) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("读取已取消"); digest.update(data,0,count); total += count; } }
        StringBuilder hex=new StringBuilder(); for(byte b:digest.digest()) hex.append(String.format(Locale.ROOT,"%02x",b&255));
        // The file counts as unchanged only if the bytes read match the snapshot's size and digest
        // and the record's digest was not replaced meanwhile. The returned File is not protected
        // once the lock is released.
        synchronized (LOCK) { JSONObject now = record(read(), id); regular(file, MAX_FILE); if (!now.getString("status").equals("ready") || now.getBoolean("trashed") || total != recordSnapshot.getLong("size") || !hex.toString().equals(recordSnapshot.getString("sha256")) || !now.getString("sha256").equals(recordSnapshot.getString("sha256"))) throw new IOException("文件已改变，已停止预览或导出"); return file; }
    }

    /**
     * The name goes through filename() so it passes validate; an unknown id throws before anything
     * is written.
     */
    void rename(String id,String name) throws Exception { synchronized (LOCK) { JSONObject state=read(); record(state,id).put("name",filename(name)); write(state); } }
    void favorite(String id,boolean value) throws Exception { synchronized (LOCK) { JSONObject state=read(); record(state,id).put("favorite",value); write(state); } }
    /**
     * Only flips the flag; files stay on disk until remove().
     */
    void trash(String id,boolean value) throws Exception { synchronized (LOCK) { JSONObject state=read(); record(state,id).put("trashed",value); write(state); } }

    void remove(String id) throws Exception {
        synchronized (LOCK) {
            // Only trashed, non-processing records can be removed. Recording "deleting" first
            // means a failure while deleting files leaves a deleting record rather than a ready
            // one pointing at a missing file.
            JSONObject state=read(); JSONObject record=record(state,id); if(!record.getBoolean("trashed")||record.getString("status").equals("processing")) throw new IOException("请先移入回收站并等待任务结束"); record.put("status","deleting"); write(state);
            for(boolean part: new boolean[]{true,false}){ File file=file(id,part); if(file.exists()){ regular(file,MAX_FILE); Files.delete(file.toPath()); }}
            // The record is dropped only after both possible files are gone.
            JSONArray old=state.getJSONArray("records"), fresh=new JSONArray(); for(int i=0;i<old.length();i++) if(!old.getJSONObject(i).getString("id").equals(id)) fresh.put(old.getJSONObject(i)); state.put("records",fresh); write(state);
        }
    }

    interface EmptyAccountAction { void run() throws Exception; }
    /**
     * The check and the action run under one LOCK hold, so no ledger operation on any account can
     * run in between. Java's reentrant monitor lets hasFiles build a ledger while the lock is
     * held.
     */
    static void withEmptyAccount(File base, String accountId, EmptyAccountAction action) throws Exception { synchronized (LOCK) { if (hasFiles(base, accountId)) throw new IOException("此账号还有资产，请先导出并清空该账号的回收站，再移除账号。"); action.run(); } }
    /**
     * An absent directory counts as empty. Otherwise a ledger is constructed, running its startup
     * recovery, and the account counts as non-empty if any record or any .bin or .part file
     * remains.
     */
    static boolean hasFiles(File base, String accountId) throws Exception {
        WorkspaceState.profile(accountId); File dir = new File(new File(base.getCanonicalFile(), "assets"), accountId);
        if (Files.isSymbolicLink(dir.toPath())) throw new IOException("资产目录不能是符号链接");
        if (!dir.exists()) return false;
        AssetLedger ledger = new AssetLedger(base, accountId); String[] residual = dir.list((d, n) -> n.endsWith(".bin") || n.endsWith(".part"));
        if (residual == null) throw new IOException("资产目录不可读");
        return !ledger.list().isEmpty() || residual.length > 0;
    }
}
