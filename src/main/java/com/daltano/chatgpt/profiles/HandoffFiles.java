/*
 * Checks and creates the on-disk handoff area under a workspace, laid out as
 * handoff/staging/<taskId>, and rejects symlinks or any path whose canonical form differs from its
 * absolute form. snapshot turns a list of ledger asset ids into upload entries with size limits
 * and unique upload names. stage then consumes those entries (assetId, stageId, size, sha256) and
 * copies each asset into a freshly made staging directory as <stageId>.bin, verifying length and
 * SHA-256 as it goes. Any failure during staging runs cleanup, which deletes the staged .bin files
 * and then the directory itself.
 */
package com.daltano.chatgpt.profiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class HandoffFiles {
    /**
     * Comparing canonical and absolute forms rejects paths with ".." or a symlinked component.
     * mkdir creates only the last level, so the parent must already exist. With create false, a
     * missing directory fails the isDirectory check.
     */
    static void directory(File directory, boolean create) throws IOException {
        if (Files.isSymbolicLink(directory.toPath())
            || !directory.getCanonicalFile().equals(directory.getAbsoluteFile())) {
            throw new IOException("任务目录无效");
        }
        if (create && !directory.exists() && !directory.mkdir()) {
            throw new IOException("无法建立任务目录");
        }
        if (!directory.isDirectory()) {
            throw new IOException("任务目录不存在");
        }
    }

    static File root(File workspace, boolean create) throws Exception {
        // The workspace is canonicalized first, so the workspace itself may sit behind a link, but
        // "handoff" and everything below it may not.
        File root = new File(workspace.getCanonicalFile(), "handoff");
        directory(root, create);
        return root;
    }

    /**
     * Each level is checked in order (root, staging, taskId), and with create set each level is
     * made before its child is checked.
     */
    static File staging(File workspace, String taskId, boolean create) throws Exception {
        WorkspaceState.profile(taskId);
        File parent = new File(root(workspace, create), "staging");
        directory(parent, create);
        File staging = new File(parent, taskId);
        directory(staging, create);
        return staging;
    }

    /**
     * A length equal to maximum is accepted; only larger files are rejected.
     */
    static File regular(File directory, String fileName, long maximum) throws IOException {
        File file = new File(directory, fileName);
        if (Files.isSymbolicLink(file.toPath())
            || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
            || !file.getCanonicalFile().equals(file.getAbsoluteFile())
            || file.length() > maximum) {
            throw new IOException("任务文件无效");
        }
        return file;
    }

    static JSONArray snapshot(AssetLedger ledger, JSONArray assets) throws Exception {
        JSONArray selected = new JSONArray();
        Set<String> names = new HashSet<>();
        // The count is checked before any ledger lookup, so an oversized list fails without
        // touching the ledger.
        if (assets.length() > 20) {
            throw new IOException("一次最多 20 个附件");
        }
        long total = 0L;
        for (int index = 0; index < assets.length(); index++) {
            JSONObject asset = ledger.get(assets.getString(index));
            if (!asset.getString("status").equals("ready") || asset.getBoolean("trashed")) {
                throw new IOException("附件未就绪或已在回收站");
            }
            long size = asset.getLong("size");
            // The total is added before the check, so the selection that crosses the limit fails.
            // For example, sizes of 150 MiB and 60 MiB give a total of 210 MiB and fail on the
            // second asset. A single file of exactly 100 MiB passes.
            total += size;
            if (size > HandoffRequest.MAX_FILE || total > HandoffRequest.MAX_TOTAL) {
                throw new IOException("单文件上限 100 MiB，附件总量上限 200 MiB");
            }
            String name = asset.getString("name");
            // Code, HTML and SVG files are uploaded as plain text with a ".txt" suffix.
            boolean codeLike = name.toLowerCase(Locale.ROOT)
                .matches(".*\\.(html?|svg|[cm]?jsx?|tsx?|css|sh|py)$")
                || asset.getString("mime").equals("text/html")
                || asset.getString("mime").equals("image/svg+xml");
            // For example, "Page.HTML" becomes "Page.HTML.txt" with upload MIME text/plain, while
            // the original name and MIME are still recorded.
            String openAiName = AssetLedger.filename(codeLike ? name + ".txt" : name);
            // Different display names can sanitize to one upload name. On collision, prefix
            // the upload name with the selection order.
            if (!names.add(openAiName.toLowerCase(Locale.ROOT))) {
                // For example, if the second selected asset (index 1) clashes on "a.pdf", it
                // becomes "2-a.pdf", which is passed through filename again and checked once more
                // case-insensitively.
                openAiName = AssetLedger.filename((index + 1) + "-" + openAiName);
                if (!names.add(openAiName.toLowerCase(Locale.ROOT))) {
                    throw new IOException("附件上传名称重复");
                }
            }
            selected.put(new JSONObject()
                .put("assetId", asset.getString("id"))
                .put("sourceAccountId", ledger.accountId)
                .put("stageId", WorkspaceState.id())
                .put("name", name)
                .put("uploadName", openAiName)
                .put("mime", asset.getString("mime"))
                .put("uploadMime", codeLike ? "text/plain" : asset.getString("mime"))
                .put("size", size)
                .put("sha256", asset.getString("sha256")));
        }
        return selected;
    }

    static void stage(File workspace, String taskId, AssetLedger ledger, JSONArray snapshot,
                      BooleanSupplier alive) throws Exception {
        WorkspaceState.profile(taskId);
        File parent = new File(root(workspace, true), "staging");
        directory(parent, true);
        File staging = new File(parent, taskId);
        // An existing staging directory is never reused or deleted here; attachments are
        // always copied into a freshly created directory.
        if (!staging.mkdir()) {
            throw new IOException("任务暂存目录已经存在，禁止重复准备附件");
        }
        // This re-checks the new directory against links and canonical-path mismatch.
        directory(staging, false);
        try {
            for (int index = 0; index < snapshot.length(); index++) {
                if (!alive.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("任务已取消");
                }
                JSONObject expected = snapshot.getJSONObject(index);
                File source = ledger.verifiedFile(expected.getString("assetId"));
                String stageId = expected.getString("stageId");
                // The stageId from the snapshot is checked before it becomes part of a file name.
                WorkspaceState.profile(stageId);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long copied = 0L;
                // CREATE_NEW refuses to overwrite an existing file, and NOFOLLOW_LINKS keeps both
                // ends from following a symlink.
                try (InputStream input = Files.newInputStream(source.toPath(), LinkOption.NOFOLLOW_LINKS);
                     FileChannel destination = FileChannel.open(new File(staging, stageId + ".bin").toPath(),
                         StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                         LinkOption.NOFOLLOW_LINKS)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    long nextPausePoll = 0L;
                    while ((read = input.read(buffer)) != -1) {
                        // The interrupt flag is checked on every 32 KiB chunk, while alive is
                        // polled only about every 250 ms, which limits how often that supplier is
                        // called.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("任务已取消");
                        }
                        long now = System.nanoTime();
                        if (now >= nextPausePoll) {
                            if (!alive.getAsBoolean()) {
                                throw new InterruptedIOException("任务已取消");
                            }
                            nextPausePoll = now + 250_000_000L;
                        }
                        copied += read;
                        // Stop as soon as the source grows past the reviewed size or the file limit.
                        if (copied > expected.getLong("size") || copied > HandoffRequest.MAX_FILE) {
                            throw new IOException("源文件大小已改变");
                        }
                        digest.update(buffer, 0, read);
                        ByteBuffer view = ByteBuffer.wrap(buffer, 0, read);
                        // FileChannel.write may write only part of the buffer, so it loops until
                        // the view is drained.
                        while (view.hasRemaining()) {
                            destination.write(view);
                        }
                    }
                    // force(true) flushes content and metadata to disk before the copy is
                    // verified.
                    destination.force(true);
                }
                StringBuilder builder = new StringBuilder();
                for (byte value : digest.digest()) {
                    // value & 0xff stops negative bytes from sign-extending; the 32-byte digest
                    // becomes 64 lowercase hex characters.
                    builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                JSONObject current = ledger.get(expected.getString("assetId"));
                // Verifies the copy against the snapshot and re-reads the ledger, so an asset
                // changed, trashed or made not ready during the copy is caught, as well as
                // cancellation at the last moment.
                if (copied != expected.getLong("size")
                    || !builder.toString().equals(expected.getString("sha256"))
                    || !current.getString("sha256").equals(expected.getString("sha256"))
                    || current.getBoolean("trashed")
                    || !current.getString("status").equals("ready")
                    || !alive.getAsBoolean()) {
                    throw new IOException("附件在准备过程中发生变化，已停止");
                }
            }
        } catch (Throwable prepareFailure) {
            cleanup(workspace, taskId);
            throw prepareFailure;
        }
    }

    /**
     * Cleanup only deletes staged files; a missing staging directory counts as already clean.
     */
    static void cleanup(File workspace, String taskId) throws Exception {
        File staging;
        try {
            staging = staging(workspace, taskId, false);
        } catch (FileNotFoundException alreadyAbsent) {
            return;
        } catch (IOException invalid) {
            // An invalid staging path that exists is a hard error. Only a missing path
            // is treated as already cleaned.
            File path = new File(new File(new File(workspace.getCanonicalFile(), "handoff"), "staging"), taskId);
            if (path.exists()) throw invalid;
            return;
        }
        File[] entries = staging.listFiles();
        // listFiles returns null on an I/O error or when the path is not a directory.
        if (entries == null) throw new IOException("无法检查临时附件");
        for (File entry : entries) {
            String name = entry.getName();
            if (name.endsWith(".bin")) {
                // For example, "abc.bin" gives the id "abc". Names whose id fails
                // WorkspaceState.profile with IllegalArgumentException are skipped and left in
                // place.
                String id = name.substring(0, name.length() - 4);
                try {
                    WorkspaceState.profile(id);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                Files.deleteIfExists(entry.toPath());
            }
        }
        // Fails if the directory still contains any remaining (invalid) name.
        Files.delete(staging.toPath());
    }
}
