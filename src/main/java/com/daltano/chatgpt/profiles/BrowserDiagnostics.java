/*
 * Keeps a rolling log of at most 100 browser events in memory and mirrors it to
 * browser-events.json in the given directory. The constructor reloads the tail of that file. Each
 * accepted event drops the oldest entries past 100 and hands a serialized copy to a shared
 * single-thread executor for writing. snapshot gives callers a separate copy, and label turns
 * event types into display text.
 */
package com.daltano.chatgpt.profiles;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class BrowserDiagnostics {
    /**
     * One thread for all instances, so queued writes run in the order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final File file;
    private final JSONArray events = new JSONArray();

    BrowserDiagnostics(File filesDir) {
        file = new File(filesDir, "browser-events.json");
        try {
            // A missing file, or one of 128 KiB or more, is skipped and the log starts empty.
            if (!file.isFile() || file.length() >= 128 * 1024) return;
            JSONArray stored = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Only the newest 100 stored entries are kept; for 130 stored, i starts at 30.
            for (int i = Math.max(0, stored.length() - 100); i < stored.length(); i++)
                events.put(stored.getJSONObject(i));
        } catch (Exception ignored) {}
    }

    synchronized void event(String type, String account, String tab, String detail) {
        try {
            // Types outside 1–48 lowercase letters or hyphens drop the whole event silently.
            if (!type.matches("[a-z-]{1,48}")) return;
            JSONObject event = new JSONObject().put("time", System.currentTimeMillis()).put("type", type);
            // Ids that are not exactly 36 lowercase hex or hyphen characters are left out, but the
            // event is still recorded.
            if (account != null && account.matches("[a-f0-9-]{36}")) event.put("account", account);
            if (tab != null && tab.matches("[a-f0-9-]{36}")) event.put("tab", tab);
            if (detail != null && detail.matches("[a-zA-Z0-9_.: -]{1,100}")) event.put("detail", detail);
            events.put(event);
            while (events.length() > 100) events.remove(0);
            // Serialized while the lock is held, so the background write gets a fixed copy and
            // later events cannot change it.
            byte[] bytes = events.toString().getBytes(StandardCharsets.UTF_8);
            IO.execute(() -> {
                File temporary = new File(file.getParentFile(), "browser-events.tmp");
                try {
                    // Written to a temporary file first, so a failed write leaves the previous log
                    // in place.
                    try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); }
                    try {
                        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (AtomicMoveNotSupportedException ignored) {
                        // Fallback when the filesystem cannot move atomically; the replace still
                        // happens.
                        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (Exception ignored) { temporary.delete(); }
            });
        } catch (Exception ignored) {}
    }

    synchronized JSONArray snapshot() {
        // Re-parsing the text yields a deep copy, so callers cannot change the live log.
        try { return new JSONArray(events.toString()); } catch (Exception ignored) { return new JSONArray(); }
    }

    static String label(String type) {
        switch (type) {
            case "process-start": return "应用进程启动";
            case "activity-retained": return "窗口重建，网页已保留";
            case "page-load": return "网页开始载入";
            case "ssl-error": return "连接证书校验失败";
            case "renderer-crash": return "网页渲染进程崩溃";
            case "renderer-reclaimed": return "系统回收网页渲染进程";
            case "unsupported-link": return "网页链接未受支持";
            case "network-lost": return "网络已断开";
            case "network-available": return "网络已恢复";
            case "page-error": return "网页加载失败";
            case "reload-request": return "手动重新加载";
            case "background-start": return "后台任务模式已开启";
            case "background-stop": return "后台任务模式已关闭";
            case "background-error": return "后台任务模式未能启动";
            // Unknown types are shown as their raw type string.
            default: return type;
        }
    }
}
