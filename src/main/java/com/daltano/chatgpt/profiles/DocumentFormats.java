/*
 * Converts between CSV and JSON arrays of flat objects, and renders Markdown as a standalone HTML
 * page, streaming every result into a Writer the caller supplies. delimiter guesses the separator
 * by sampling rows through the same csv helper that csvToJson uses; csv pre-scans column widths
 * and then builds a strict RFC 4180 parser. The conversion loops poll the thread's interrupt flag
 * through active, so a cancelled conversion ends with InterruptedIOException. Both directions
 * share the row, column and cell limits and reject blank or duplicate headers and rows of
 * inconsistent shape.
 */
package com.daltano.chatgpt.profiles;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.commonmark.Extension;
import org.commonmark.ext.autolink.AutolinkExtension;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.ext.task.list.items.TaskListItemsExtension;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

final class DocumentFormats {
    /**
     * MAX_ROWS counts data rows after the header, MAX_CELLS counts only data cells, and
     * MAX_COLUMNS is enforced both in the character pre-scan and per parsed record.
     */
    static final int MAX_ROWS = 50_000, MAX_COLUMNS = 2048, MAX_CELLS = 200_000;

    /**
     * Called inside loops rather than once, so interrupting the worker aborts a long conversion at
     * the next check; it only reads the flag and does not clear it.
     */
    private static void active() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("转换已取消");
    }

    /**
     * Picks the candidate whose first 20 non-blank rows all have one width, preferring the widest;
     * a tie keeps the earlier candidate because the comparison is strict. Example: for
     * "a;b;c\n1;2;3" the comma gives width 1, which is not above 1, while the semicolon gives 3,
     * so ';' is returned.
     */
    static char delimiter(String text) throws IOException {
        char selected = ',';
        // Starting at 1 means a single-column reading never replaces the comma default.
        int columns = 1;
        for (char candidate : new char[]{',', '\t', ';', '|'}) {
            active();
            // A candidate whose parse throws, including the column limit in csv, is caught below
            // and skipped, so detection just moves on to the next separator.
            try (CSVParser parser = csv(text, candidate)) {
                int width = 0, rows = 0;
                boolean valid = true;
                for (CSVRecord row : parser) {
                    if (blank(row)) continue;
                    // The first non-blank row fixes the expected width; any later row of a
                    // different width disqualifies the candidate.
                    if (++rows == 1) width = row.size();
                    else if (row.size() != width) {
                        valid = false;
                        break;
                    }
                    // Sampling stops after the twentieth non-blank row.
                    if (rows == 20) break;
                }
                // A candidate that saw no non-blank rows keeps width 0 and is never chosen.
                if (valid && width > columns) {
                    selected = candidate;
                    columns = width;
                }
            } catch (UncheckedIOException | IllegalArgumentException | IOException ignored) {
            }
        }
        return selected;
    }

    /**
     * Accepts only the four separators delimiter tries, strips a leading byte order mark, then
     * runs a quote-aware scan so a line wider than MAX_COLUMNS throws before the parser builds any
     * record.
     */
    private static CSVParser csv(String text, char delimiter) throws IOException {
        if (delimiter != ',' && delimiter != '\t' && delimiter != ';' && delimiter != '|') {
            throw new IOException("CSV 分隔符无效");
        }
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        // Counts columns per line before parsing so overly wide input fails early.
        boolean quoted = false, fieldStart = true;
        int width = 1;
        for (int index = 0; index < text.length(); index++) {
            // Checks for interruption once every 8192 characters to keep the scan cheap.
            if ((index & 0x1fff) == 0) active();
            char character = text.charAt(index);
            if (quoted) {
                if (character == '"') {
                    int next = index + 1;
                    // A doubled quote inside a quoted field is an escaped quote: the second one is
                    // skipped and the field stays quoted.
                    if (next < text.length() && text.charAt(next) == '"') index = next;
                    else quoted = false;
                }
            } else if (character == '"' && fieldStart) {
                // A quote opens a quoted field only at the field's start; a quote in mid-field is
                // ordinary text.
                quoted = true;
                fieldStart = false;
            } else if (character == delimiter) {
                fieldStart = true;
                width++;
                if (width > MAX_COLUMNS) throw new IOException("CSV 列数超过 2048 列");
            } else if (character == '\r' || character == '\n') {
                // Only line breaks outside quotes reset the count; breaks inside quotes take the
                // quoted branch, so multi-line cells keep adding to the same line's width.
                fieldStart = true;
                width = 1;
            } else {
                fieldStart = false;
            }
        }
        // With lenient EOF and trailing data both off, an unterminated quote or text after a
        // closing quote is an error when the records are iterated.
        return CSVFormat.RFC4180.builder()
                .setDelimiter(delimiter)
                .setIgnoreEmptyLines(true)
                .setLenientEof(false)
                .setTrailingData(false)
                .get()
                .parse(new StringReader(text));
    }

    /**
     * A row is blank when every cell trims to empty, so separator-only lines such as ",," are
     * skipped too.
     */
    private static boolean blank(CSVRecord row) {
        for (String value : row) if (!value.trim().isEmpty()) return false;
        return true;
    }

    /**
     * Uses the first non-blank record as object keys and writes each later record as an object of
     * string values into a pretty-printed array followed by a newline. Example: "name,age\nAl,3"
     * becomes [{"name":"Al","age":"3"}]; values are never turned into numbers.
     */
    static void csvToJson(String text, char delimiter, Writer writer) throws IOException {
        JsonWriter json = new JsonWriter(writer);
        json.setIndent("  ");
        json.setStrictness(Strictness.STRICT);
        try (CSVParser parser = csv(text, delimiter)) {
            List<String> headers = null;
            int rows = 0, cells = 0;
            json.beginArray();
            for (CSVRecord row : parser) {
                active();
                if (blank(row)) continue;
                if (row.size() > MAX_COLUMNS) throw new IOException("CSV 列数超过 2048 列");
                if (headers == null) {
                    headers = new ArrayList<>();
                    Set<String> seen = new HashSet<>();
                    for (String value : row) {
                        // Only the blank test trims, so " a" and "a" count as different header
                        // names.
                        if (value.trim().isEmpty() || !seen.add(value)) {
                            throw new IOException("CSV 表头不能为空或重复");
                        }
                        headers.add(value);
                    }
                    continue;
                }
                if (row.size() != headers.size()) {
                    throw new IOException("CSV 第 " + row.getRecordNumber() + " 行列数不一致");
                }
                cells += row.size();
                rows++;
                // Limits are checked before the row is written, so a failing conversion has
                // already written the earlier rows.
                if (rows > MAX_ROWS || cells > MAX_CELLS) {
                    throw new IOException("数据过多，请拆分后转换（最多 5 万行、20 万单元格）");
                }
                json.beginObject();
                for (int column = 0; column < headers.size(); column++) {
                    json.name(headers.get(column)).value(row.get(column));
                }
                json.endObject();
            }
            // Input with only blank rows fails here, while a header-only file yields an empty
            // array.
            if (headers == null) throw new IOException("CSV 没有可转换的数据");
            json.endArray();
            json.flush();
            writer.write('\n');
        } catch (UncheckedIOException error) {
            // Parse errors raised during iteration arrive unchecked and are rewrapped as
            // IOException with a user-facing message.
            throw new IOException("CSV 结构无效，请检查引号与分隔符", error);
        }
    }

    // Prefixes formula-like text so spreadsheet programs don't evaluate it.
    private static void csvCell(Writer output, String value, boolean dynamic) throws IOException {
        // The guard applies only when dynamic is set: a value starting with a tab, CR or LF, or
        // whose first non-whitespace character is =, +, - or @, gets a leading apostrophe.
        // Example: "  =SUM(A1)" is written as "'  =SUM(A1)".
        if (dynamic) {
            int start = 0;
            while (start < value.length() && Character.isWhitespace(value.charAt(start))) start++;
            if ((!value.isEmpty() && (value.charAt(0) == '\t' || value.charAt(0) == '\r' || value.charAt(0) == '\n'))
                    || (start < value.length() && "=+-@".indexOf(value.charAt(start)) >= 0)) {
                value = "'" + value;
            }
        }
        output.write('"');
        // Every cell is quoted and its quotes doubled, so commas and line breaks inside values
        // need no other handling.
        output.write(value.replace("\"", "\"\""));
        output.write('"');
    }

    /**
     * Strictly reads a top-level array of flat objects, writing a byte order mark, a header row in
     * the first object's key order, and one CRLF-terminated row per object. Later objects may list
     * their keys in any order, because values are looked up by header name.
     */
    static void jsonToCsv(String text, Writer output) throws IOException {
        try (JsonReader reader = new JsonReader(new StringReader(
                text.startsWith("\uFEFF") ? text.substring(1) : text))) {
            reader.setStrictness(Strictness.STRICT);
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                throw new IOException("JSON 转 CSV 需要非空的对象数组");
            }
            reader.beginArray();
            // The mark is written only after the array has opened, so input that is not an array
            // produces no output.
            output.write('\uFEFF');
            List<String> headers = null;
            int rows = 0, cells = 0;
            while (reader.hasNext()) {
                active();
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    throw new IOException("JSON 每一行必须是对象");
                }
                reader.beginObject();
                Map<String, String> values = new LinkedHashMap<>();
                Set<String> textColumns = new HashSet<>();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (key.trim().isEmpty() || values.containsKey(key)) {
                        throw new IOException("JSON 字段不能为空或重复");
                    }
                    // Checked before the field is added, so an object may hold exactly MAX_COLUMNS
                    // fields.
                    if (values.size() >= MAX_COLUMNS) throw new IOException("JSON 字段超过 2048 列");
                    String value;
                    switch (reader.peek()) {
                        case STRING -> {
                            value = reader.nextString();
                            // The set is rebuilt for each object, so a column is formula-guarded
                            // only in the rows where its value was a JSON string.
                            textColumns.add(key);
                        }
                        case NUMBER -> {
                            // A number is copied as its source text, which keeps forms such as
                            // 1.50 or 1e3; the parse only confirms it is finite. Example: 1e400
                            // parses to Infinity and is rejected.
                            value = reader.nextString();
                            try {
                                if (!Double.isFinite(Double.parseDouble(value))) {
                                    throw new NumberFormatException();
                                }
                            } catch (NumberFormatException error) {
                                throw new IOException("非有限数值不能转换为 CSV", error);
                            }
                        }
                        case BOOLEAN -> value = Boolean.toString(reader.nextBoolean());
                        case NULL -> {
                            reader.nextNull();
                            value = "";
                        }
                        default -> throw new IOException("嵌套对象或数组需要先清洗，不能直接转换为 CSV");
                    }
                    values.put(key, value);
                }
                reader.endObject();
                if (values.isEmpty()) throw new IOException("JSON 对象没有可转换的字段");
                if (headers == null) {
                    headers = new ArrayList<>(values.keySet());
                    for (int column = 0; column < headers.size(); column++) {
                        if (column > 0) output.write(',');
                        csvCell(output, headers.get(column), true);
                    }
                    output.write("\r\n");
                } else if (values.size() != headers.size() || !values.keySet().containsAll(headers)) {
                    throw new IOException("JSON 对象字段不一致，请先整理成相同结构");
                }
                // Cells are counted by header width; the header row itself is not counted.
                cells += headers.size();
                rows++;
                if (rows > MAX_ROWS || cells > MAX_CELLS) {
                    throw new IOException("数据过多，请拆分后转换（最多 5 万行、20 万单元格）");
                }
                for (int column = 0; column < headers.size(); column++) {
                    if (column > 0) output.write(',');
                    String header = headers.get(column);
                    csvCell(output, values.get(header), textColumns.contains(header));
                }
                output.write("\r\n");
            }
            reader.endArray();
            if (headers == null) throw new IOException("JSON 转 CSV 需要非空的对象数组");
            // Content after the closing bracket fails even though rows have already been written
            // to output.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("JSON 后还有多余内容");
            output.flush();
        } catch (MalformedJsonException | IllegalStateException error) {
            // Syntax errors and token-type mismatches from the reader are rewrapped as
            // IOException.
            throw new IOException("JSON 语法无效，请检查原文件", error);
        }
    }

    /**
     * Wraps the rendered Markdown in a fixed page whose Content-Security-Policy blocks scripts,
     * outside loads, forms and base changes, allowing only inline styles and data: images and
     * fonts; the renderer escapes raw HTML and sanitizes URLs. Parser and renderer get the same
     * extension list so tables, strikethrough, task lists and autolinks are both parsed and
     * rendered.
     */
    static void markdownHtml(String markdown, Writer output) throws IOException {
        active();
        List<Extension> extensions = Arrays.asList(
                TablesExtension.create(), StrikethroughExtension.create(),
                TaskListItemsExtension.create(), AutolinkExtension.create());
        Parser parser = Parser.builder().extensions(extensions).build();
        HtmlRenderer renderer = HtmlRenderer.builder()
                .extensions(extensions)
                .escapeHtml(true)
                .sanitizeUrls(true)
                .build();
        output.write("<!doctype html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; "
                + "script-src 'none'; style-src 'unsafe-inline'; img-src data:; font-src data:; "
                + "base-uri 'none'; form-action 'none'\">"
                + "<style>body{font-family:system-ui,sans-serif;max-width:800px;margin:32px auto;"
                + "padding:0 20px;color:#171717;line-height:1.8;overflow-wrap:anywhere}"
                + "pre{white-space:pre-wrap;background:#f5f5f5;padding:16px;border-radius:6px}"
                + "code{font-family:monospace}table{border-collapse:collapse;display:block;overflow:auto}"
                + "td,th{border:1px solid #ddd;padding:8px;text-align:left}"
                + "img{max-width:100%;height:auto}"
                + "blockquote{border-left:3px solid #ddd;margin-left:0;padding-left:16px;color:#666}"
                + "@media print{body{margin:0;max-width:none}pre,blockquote{break-inside:avoid}}"
                + "@page{size:A4;margin:14mm}</style></head><body>");
        renderer.render(parser.parse(markdown), output);
        // Rendering itself is not interruptible, so a cancel made during it is noticed here,
        // before the page is closed.
        active();
        output.write("</body></html>\n");
        output.flush();
    }
}
