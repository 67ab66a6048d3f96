/*
 * Converts a stored asset from CSV to JSON, JSON to CSV, or Markdown to HTML, and imports the
 * result as a new asset tied to its source. convert checks the requested format against formats,
 * reads the source as strict UTF-8 under a byte cap, and writes the converted text to a temporary
 * file under a capped, synced output stream. It then rechecks the source and imports that file.
 * One Checkpoint is shared by the reading and writing streams, so a false supplier or a thread
 * interrupt stops work mid-stream. Failures, including memory or stack exhaustion, surface as
 * IOExceptions carrying user-facing messages.
 */
package com.daltano.chatgpt.profiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class DocumentConversions {
    /**
     * Limits in bytes: 8 × 1024 × 1024 = 8,388,608 for general input, with a smaller cap for
     * Markdown sources.
     */
    static final int MAX_INPUT = 8 * 1024 * 1024, MAX_MARKDOWN = 2 * 1024 * 1024;
    static final int MAX_OUTPUT = 16 * 1024 * 1024;

    /**
     * Each recognised type maps to exactly one target format, and any other type yields an empty
     * list. Matching is case-sensitive, so convert accepts only the upper-case names.
     */
    static List<String> formats(JSONObject asset) { String type = ConversionType.of(asset); return type.equals("csv") ? Collections.singletonList("JSON") : type.equals("json") ? Collections.singletonList("CSV") : type.equals("markdown") ? Collections.singletonList("HTML") : Collections.emptyList(); }

    static JSONObject convert(File root, AssetLedger assets, String assetId, String format, Character inputDelimiter, BooleanSupplier activeSupplier) throws Exception { active(activeSupplier);
        // An unknown type or a lower-case format fails here, before any file is read.
        JSONObject source = assets.get(assetId); if (!formats(source).contains(format)) throw new IOException("\u539f\u6587\u4ef6\u4e0d\u652f\u6301\u6240\u9009\u8f6c\u6362\u683c\u5f0f");
        // Only a Markdown source can target HTML, so an HTML request selects the 2 MiB cap.
        File input = assets.verifiedFile(assetId); int maxInput = format.equals("HTML") ? MAX_MARKDOWN : MAX_INPUT; Checkpoint checkpoint = new Checkpoint(activeSupplier);
        // Strict decoding turns bad UTF-8 into CharacterCodingException, which is rethrown with an
        // encoding hint. The work directory sits under the canonical root.
        String text; try { text = text(input, maxInput, checkpoint); } catch (CharacterCodingException e) { throw new IOException("原文件不是有效的 UTF-8 文本，请先转换编码", e); } catch (OutOfMemoryError e) { throw new IOException("文件内容过大，请拆分后再转换", e); } File parent = new File(root.getCanonicalFile(), "asset-conversions");
        // A symlinked directory, or one whose canonical path differs from its absolute path, is
        // refused. mkdir creates only this one level.
        if (Files.isSymbolicLink(parent.toPath()) || !parent.getCanonicalFile().equals(parent.getAbsoluteFile())) throw new IOException("转换临时目录无效"); if (!parent.exists() && !parent.mkdir()) throw new IOException("无法创建转换临时目录"); File temp = File.createTempFile("document-", ".tmp", parent);
        // The temporary file is removed whether the import succeeds or fails.
        try { try (FileOutputStream out = new FileOutputStream(temp); Writer writer = new OutputStreamWriter(new FilterOutputStream(out) { private long bytes; @Override public void write(int value) throws IOException { checkpoint.check(); if (++bytes > MAX_OUTPUT) throw new IOException("转换结果超过 16 MiB，请拆分文件"); out.write(value); } @Override public void write(byte[] value, int offset, int length) throws IOException { checkpoint.check(); bytes += length; if (bytes > MAX_OUTPUT) throw new IOException("转换结果超过 16 MiB，请拆分文件"); out.write(value, offset, length); } }, StandardCharsets.UTF_8)) { if (format.equals("JSON")) DocumentFormats.csvToJson(text, inputDelimiter == null ? DocumentFormats.delimiter(text) : inputDelimiter, writer); else if (format.equals("CSV")) DocumentFormats.jsonToCsv(text, writer); else DocumentFormats.markdownHtml(text, writer); writer.flush(); out.getFD().sync(); }
        // The activity check and source verification are repeated after writing, so a cancellation
        // or invalidated source stops the import. The extension is stripped only when dot > 0, so
        // "data.csv" becomes "data-converted.json" while ".env" keeps its name.
        active(activeSupplier); assets.verifiedFile(assetId); String name = source.getString("name"); int dot = name.lastIndexOf('.'); if (dot > 0) name = name.substring(0, dot); String type = format.equals("JSON") ? "application/json" : format.equals("CSV") ? "text/csv" : "text/html";
        try (InputStream stream = Files.newInputStream(temp.toPath(), LinkOption.NOFOLLOW_LINKS)) { return assets.importCopy(stream, name + "-converted." + format.toLowerCase(Locale.ROOT), type, "conversion", assetId, activeSupplier); } }
        catch (StackOverflowError | OutOfMemoryError e) { throw new IOException("文件内容过大或过于复杂，请拆分后再转换", e); } finally { Files.deleteIfExists(temp.toPath()); } }

    /**
     * Bytes are counted before decoding, so the cap applies to raw file size, not character count.
     */
    private static String text(File file, int max, Checkpoint checkpoint) throws Exception {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        try (InputStream stream = Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS); Reader reader = new InputStreamReader(new FilterInputStream(stream) {
            // A single-byte read counts one byte unless it hit end of stream.
            private long bytes; @Override public int read() throws IOException { int value = in.read(); count(value < 0 ? 0 : 1); return value; }
            @Override public int read(byte[] buffer, int offset, int length) throws IOException { int read = in.read(buffer, offset, length); count(read); return read; }
            // A file of exactly max bytes passes; the first byte beyond it throws. The message
            // shows whole MiB, e.g. 2 for the Markdown cap.
            private void count(int read) throws IOException { checkpoint.check(); if (read > 0) bytes += read; if (bytes > max) throw new IOException("文本转换上限为 " + max / 1024 / 1024 + " MiB，请拆分文件"); } }, decoder)) {
            // The checkpoint is also consulted between 8192-char chunks, so decoding
            // already-buffered data can still be cancelled.
            StringBuilder text = new StringBuilder(); char[] chunk = new char[8192]; for (int read; (read = reader.read(chunk)) != -1; ) { checkpoint.check(); text.append(chunk, 0, read); } return text.toString(); }
    }
    /**
     * Either an interrupt or a false supplier cancels; the message tells the user the source file
     * is kept.
     */
    private static void active(BooleanSupplier supplier) throws IOException { if (Thread.currentThread().isInterrupted() || !supplier.getAsBoolean()) throw new InterruptedIOException("转换已取消，原文件保留"); }
    // Checks for interruption on every call, but asks the supplier at most every 250 ms.
    private static final class Checkpoint { final BooleanSupplier available; long next; Checkpoint(BooleanSupplier available) { this.available = available; } void check() throws IOException { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("转换已取消"); if (System.nanoTime() >= next) { active(available); next = System.nanoTime() + 250_000_000L; } } }
}
