/*
 * prepare validates the request, reads the ledger asset as strict UTF-8, turns markdown or SVG
 * into an HTML page, and writes page.html and request.json into a new task folder. request and
 * page read these files back for the render activity with size caps. archive checks that the
 * source's hash is unchanged and imports the result into the ledger as a converted copy. cleanup
 * deletes the folder. The available supplier is checked before and after writing, so a cancelled
 * preparation leaves no folder.
 */
package com.daltano.chatgpt.profiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * A render task is a folder cache/render-tasks/<task id> holding the page to render
 * (page.html), its request (request.json) and, once AssetRenderActivity has drawn it, the result.
 */
final class RenderTasks {
    /**
     * Source files are capped at 2 MiB; page.html may be up to four times that when read back.
     */
    private static final long MAX_SOURCE = 2L * 1024 * 1024;
    private static final long MAX_RESULT = 128L * 1024 * 1024;
    private static final List<String> FORMATS = Arrays.asList("PNG", "JPEG", "WEBP", "PDF");
    private static final List<Integer> WIDTHS = Arrays.asList(640, 1280, 2048, 4096);

    private RenderTasks() {}

    /**
     * Only html, svg and markdown assets can be converted; every other asset gets the empty kind,
     * for which formats returns an empty list.
     */
    static String kind(JSONObject asset) {
        String type = ConversionType.of(asset);
        return type.equals("html") || type.equals("svg") || type.equals("markdown") ? type : "";
    }

    static List<String> formats(String kind) {
        return kind.isEmpty() ? Collections.emptyList() : FORMATS;
    }

    private static File folder(File cacheDir, String task, boolean create) throws Exception {
        // The task id goes through WorkspaceState.profile before being used as a folder name.
        WorkspaceState.profile(task);
        File root = new File(cacheDir.getCanonicalFile(), "render-tasks");
        HandoffFiles.directory(root, create);
        File folder = new File(root, task);
        HandoffFiles.directory(folder, create);
        return folder;
    }

    private static void write(File file, String text) throws IOException {
        // CREATE_NEW makes the write fail if the file already exists, and no symbolic link is
        // followed.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
    }

    private static String read(File file) throws IOException {
        // REPORT makes invalid UTF-8 throw CharacterCodingException instead of being replaced with
        // substitute characters.
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(Files.readAllBytes(file.toPath()))).toString();
    }

    static JSONObject prepare(File cacheDir, AssetLedger ledger, String assetId, String format, int width,
            int quality, String accountName, BooleanSupplier available) throws Exception {
        // Only listed values are accepted; for example, width 1000 or quality 0 is rejected.
        if (!FORMATS.contains(format) || !WIDTHS.contains(width) || quality < 1 || quality > 100)
            throw new IOException("输出格式、宽度或质量无效");
        JSONObject asset = ledger.get(assetId);
        String kind = kind(asset);
        if (kind.isEmpty()) throw new IOException("此文件不能按页面转换");
        File source = ledger.verifiedFile(assetId);
        if (source.length() > MAX_SOURCE) throw new IOException("页面转换输入上限 2 MiB");
        String text;
        try {
            text = read(source);
        } catch (CharacterCodingException error) {
            throw new IOException("原文件不是 UTF-8 文本", error);
        }
        if (!available.getAsBoolean()) throw new InterruptedIOException("转换已取消，原文件保留");
        String page;
        if (kind.equals("markdown")) {
            StringWriter html = new StringWriter();
            DocumentFormats.markdownHtml(text, html);
            page = html.toString();
        } else if (kind.equals("svg")) {
            // The SVG is wrapped in a page with no body margin and scaled down to the page width.
            page = "<!doctype html><html><head><meta charset=\"utf-8\"><style>body{margin:0}"
                    + "svg{max-width:100%;height:auto}</style></head><body>" + text + "</body></html>";
        } else page = text;
        String task = WorkspaceState.id();
        JSONObject request = new JSONObject().put("task", task).put("assetId", assetId)
                .put("name", asset.getString("name")).put("sha256", asset.getString("sha256"))
                .put("format", format).put("width", width).put("quality", quality);
        File folder = folder(cacheDir, task, true);
        try {
            write(new File(folder, "page.html"), page);
            write(new File(folder, "request.json"), request.toString());
            if (!available.getAsBoolean()) throw new InterruptedIOException("转换已取消，原文件保留");
        } catch (Exception error) {
            cleanup(cacheDir, task);
            throw error;
        }
        return request;
    }

    static JSONObject request(File cacheDir, String task) throws Exception {
        // request.json is capped at 64 KiB.
        File file = HandoffFiles.regular(folder(cacheDir, task, false), "request.json", 65536);
        JSONObject request = new JSONObject(read(file));
        // The task id stored in the file must match the folder it was read from.
        if (!task.equals(request.getString("task"))) throw new IOException("转换任务无效");
        return request;
    }

    /**
     * The static page that AssetRenderActivity loads.
     */
    static String page(File cacheDir, String task) throws Exception {
        // Capped at 4 × 2 MiB = 8 MiB.
        return read(HandoffFiles.regular(folder(cacheDir, task, false), "page.html", 4 * MAX_SOURCE));
    }

    /**
     * Where AssetRenderActivity writes the result; result() reads it back.
     */
    static File output(File cacheDir, String task) throws Exception {
        // This file is not checked here, since AssetRenderActivity creates it; result() applies
        // the 128 MiB cap when reading it back.
        return new File(folder(cacheDir, task, false), "result");
    }

    static File result(File cacheDir, String task) throws Exception {
        return HandoffFiles.regular(folder(cacheDir, task, false), "result", MAX_RESULT);
    }

    static JSONObject archive(File cacheDir, AssetLedger ledger, JSONObject request, BooleanSupplier active)
            throws Exception {
        JSONObject stored = request(cacheDir, request.getString("task"));
        String assetId = stored.getString("assetId");
        // The ledger's current hash for the asset must equal the one recorded when the task was
        // prepared.
        if (!ledger.get(assetId).getString("sha256").equals(stored.getString("sha256")))
            throw new IOException("转换原文件已改变，请重新转换");
        String format = stored.getString("format");
        // JPEG becomes jpg and image/jpeg, PDF becomes pdf and application/pdf, and PNG and WEBP
        // become png and webp with image/ types.
        String extension = format.equals("JPEG") ? "jpg" : format.toLowerCase(Locale.ROOT);
        String mime = format.equals("PDF") ? "application/pdf" : format.equals("JPEG") ? "image/jpeg"
                : "image/" + extension;
        String stem = stored.getString("name");
        int dot = stem.lastIndexOf('.');
        // A dot at index 0 is kept, so ".notes" stays whole; "report.md" becomes "report", giving
        // "report-converted.pdf" for a PDF.
        if (dot > 0) stem = stem.substring(0, dot);
        try (InputStream input = Files.newInputStream(result(cacheDir, stored.getString("task")).toPath(),
                LinkOption.NOFOLLOW_LINKS)) {
            return ledger.importCopy(input, stem + "-converted." + extension, mime, "conversion", assetId, active);
        }
    }

    static void cleanup(File cacheDir, String task) throws Exception {
        WorkspaceState.profile(task);
        File root = new File(cacheDir.getCanonicalFile(), "render-tasks");
        // Cleaning up a task whose folder does not exist does nothing.
        if (!new File(root, task).exists()) return;
        File folder = folder(cacheDir, task, false);
        File[] children = folder.listFiles();
        if (children == null) throw new IOException("无法清理转换任务");
        // Deletes only the folder's direct children and then the folder itself.
        for (File child : children) Files.delete(child.toPath());
        Files.delete(folder.toPath());
    }
}
