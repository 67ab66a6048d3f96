/*
 * Maps an attachment JSON object to a conversion kind: the file-name extension wins, the mime type
 * is the fallback, and an empty string means no known kind.
 */
package com.daltano.chatgpt.profiles;

import java.util.Locale;

import org.json.JSONObject;

final class ConversionType {
    static String of(JSONObject attachment) {
        String name = attachment.optString("name").toLowerCase(Locale.ROOT), mime = attachment.optString("mime");
        // The extension starts at the last dot, so "a.tar.gz" gives ".gz" and a name without a dot
        // gives "".
        String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.'));
        switch (extension) { case ".json": return "json"; case ".csv": return "csv";
            case ".md": case ".markdown": return "markdown"; case ".html": case ".htm": return "html";
            case ".pdf": return "pdf"; case ".svg": return "svg";
            case ".png": case ".jpg": case ".jpeg": case ".webp": case ".gif": case ".bmp": case ".heic": case ".heif": case ".avif": return "image"; default: break; }
        switch (mime) { case "application/json": return "json"; case "text/csv": return "csv";
            case "text/markdown": return "markdown"; case "text/html": return "html";
            case "application/pdf": return "pdf"; case "image/svg+xml": return "svg";
            default: return mime.startsWith("image/") ? "image" : ""; }
    }
}
