/*
 * Checks finished render results and turns chosen PDF pages into PNG or JPEG images. `accept`
 * looks up a pending task by id and checks that the result file matches the requested format and
 * its size limits. Only then does it pass the request to `RenderTasks.archive`. `pdfPages` checks
 * every argument first, then renders each page into a temporary file under the cache directory and
 * imports a copy into the ledger. It deletes the temporary file after each page. Both methods call
 * `checkActive` between costly steps, so a cancelled job stops at the next step.
 */
package com.daltano.chatgpt.profiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class RenderedConversions {
    /**
     * Stops work by throwing `InterruptedIOException` when the current thread is interrupted or
     * the supplier returns false. The interrupt flag is only read here, never cleared.
     */
    private static void checkActive(BooleanSupplier active) throws IOException {
        if (Thread.currentThread().isInterrupted() || !active.getAsBoolean()) {
            throw new InterruptedIOException("转换已取消，原文件保留");
        }
    }
    static JSONObject accept(Context context, AssetLedger ledger, JSONObject request,
            BooleanSupplier active) throws Exception {
        checkActive(active);
        String taskId = request.getString("task");
        // The pending request and the result file are both looked up by the same task id under the
        // cache directory.
        JSONObject pending = RenderTasks.request(context.getCacheDir(), taskId);
        File file = RenderTasks.result(context.getCacheDir(), taskId);
        String format = pending.getString("format");
        if (format.equals("PDF")) {
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer reader = new PdfRenderer(descriptor)) {
                // Opening the file with `PdfRenderer` shows it parses as a PDF. Its page count
                // must be from 1 to 100.
                if (reader.getPageCount() < 1 || reader.getPageCount() > 100) {
                    throw new IOException("PDF 页面无效或超过 100 页");
                }
            }
        } else {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With `inJustDecodeBounds` set, only the header is read and no pixels are allocated.
            // If decoding fails, `outMimeType` stays null and the check below rejects the file.
            BitmapFactory.decodeFile(file.getPath(), bounds);
            // Any format other than JPEG or WEBP is expected to be PNG.
            String mime = format.equals("JPEG") ? "image/jpeg" :
                    format.equals("WEBP") ? "image/webp" : "image/png";
            // Only the width must equal the request. The height is just bounded. Example:
            // 2048×3000 is 6,144,000 pixels and passes, while 4096×4000 is 16,384,000 pixels and
            // fails. The long cast keeps the product from overflowing int.
            if (!mime.equals(bounds.outMimeType) ||
                    bounds.outWidth != pending.getInt("width") ||
                    bounds.outHeight < 1 || bounds.outHeight > 16_384 ||
                    (long) bounds.outWidth * bounds.outHeight > 16_000_000L) {
                throw new IOException("图片内容、尺寸或格式与转换请求不一致");
            }
        }
        checkActive(active);
        return RenderTasks.archive(context.getCacheDir(), ledger, request, active);
    }
    static List<JSONObject> pdfPages(Context context, AssetLedger ledger, String id, List<Integer> pages,
            String fmt, int widthPx, int quality, BooleanSupplier active) throws Exception {
        if (!fmt.equals("PNG") && !fmt.equals("JPEG")) {
            throw new IOException("PDF 仅支持转为 PNG / JPEG");
        }
        // `&&` binds tighter than `||`, so this rejects a width outside the four allowed values or
        // a quality outside 1–100.
        if (widthPx != 640 && widthPx != 1280 && widthPx != 2048 && widthPx != 4096 ||
                quality < 1 || quality > 100) {
            throw new IOException("输出尺寸或质量无效");
        }
        // Building a set detects duplicates: [3, 3] gives a set of size 1 against a list of size
        // 2. The null check runs before `p < 1` unboxes the value.
        if (pages == null || pages.isEmpty() || pages.size() > 20 ||
                new HashSet<>(pages).size() != pages.size() ||
                pages.stream().anyMatch(p -> p == null || p < 1)) {
            throw new IOException("一次请选择 1–20 个不同页码");
        }
        checkActive(active);
        JSONObject source = ledger.get(id);
        if (!ConversionType.of(source).equals("pdf")) throw new IOException("请选择 PDF 文件");
        File verifiedSource = ledger.verifiedFile(id);
        // The directory is rejected if it is a symbolic link, or if its canonical path differs
        // from its absolute path, meaning some part of the path resolves somewhere else.
        File directory = new File(context.getCacheDir().getCanonicalFile(), "asset-conversions");
        if (Files.isSymbolicLink(directory.toPath()) ||
                !directory.getCanonicalFile().equals(directory.getAbsoluteFile())) {
            throw new IOException("转换临时目录无效");
        }
        // `mkdir` creates only the last level, so the cache directory must already exist.
        if (!directory.exists() && !directory.mkdir()) throw new IOException("无法创建转换临时目录");
        List<JSONObject> created = new ArrayList<>();
        String stem = source.getString("name");
        // Strips the last extension: "report.v2.pdf" becomes "report.v2". A name like ".pdf" has
        // its dot at 0 and is kept whole.
        int dot = stem.lastIndexOf('.');
        if (dot > 0) stem = stem.substring(0, dot);
        Throwable failure = null;
        try (ParcelFileDescriptor descriptor =
                     ParcelFileDescriptor.open(verifiedSource, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer reader = new PdfRenderer(descriptor)) {
            // Every page number is checked against the count before any page renders, so an
            // out-of-range request creates no images.
            for (int pageNumber : pages) {
                if (pageNumber > reader.getPageCount()) {
                    throw new IOException("页码超出范围，此 PDF 共 " + reader.getPageCount() + " 页");
                }
            }
            for (int pageNumber : pages) {
                checkActive(active);
                File imageFile = File.createTempFile("pdf-page-", ".tmp", directory);
                Bitmap rendered = null;
                try {
                    // `PdfRenderer` pages are zero-based. The page is closed by this inner try
                    // before encoding starts.
                    try (PdfRenderer.Page page = reader.openPage(pageNumber - 1)) {
                        if (page.getWidth() < 1 || page.getHeight() < 1) {
                            throw new IOException("PDF 页面尺寸无效");
                        }
                        // The height keeps the page's aspect ratio. Example: a 612×792 page at
                        // 1280 wide gives 792·1280/612 ≈ 1656.47, which rounds to 1656.
                        double heightDouble = (double) page.getHeight() * widthPx / page.getWidth();
                        if (!Double.isFinite(heightDouble) || heightDouble > 16_384) {
                            throw new IOException("目标图片过长，请选择较小宽度");
                        }
                        // The floor of 1 covers a very wide page whose height would round to 0.
                        int heightPx = Math.max(1, (int) Math.round(heightDouble));
                        if ((long) widthPx * heightPx > 16_000_000L) {
                            throw new IOException("目标图片超过 1600 万像素，请选择较小宽度");
                        }
                        rendered = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
                        // `render` draws onto the existing pixels, so unpainted areas come out
                        // white instead of transparent.
                        rendered.eraseColor(Color.WHITE);
                        page.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                    checkActive(active);
                    try (FileOutputStream output = new FileOutputStream(imageFile)) {
                        if (!rendered.compress(fmt.equals("PNG") ?
                                Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                                quality, output)) {
                            throw new IOException("图片编码未完成");
                        }
                        // Forces the encoded bytes to storage before the file is read back for
                        // import.
                        output.getFD().sync();
                    }
                    // Frees the pixel memory before the import. Setting the field to null keeps
                    // the `finally` block from recycling it a second time.
                    rendered.recycle();
                    rendered = null;
                    try (InputStream input = Files.newInputStream(
                            imageFile.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                        // Example name: stem "report", page 3, PNG gives "report-p3.png". The copy
                        // is recorded with origin "conversion" and the source id.
                        created.add(ledger.importCopy(input,
                                stem + "-p" + pageNumber + "." + (fmt.equals("PNG") ? "png" : "jpg"),
                                fmt.equals("PNG") ? "image/png" : "image/jpeg",
                                "conversion", id, active));
                    }
                } finally {
                    if (rendered != null) rendered.recycle();
                    // Runs on success and on failure, so no temporary page file is left in the
                    // directory.
                    Files.deleteIfExists(imageFile.toPath());
                }
            }
        } catch (Exception | OutOfMemoryError t) {
            failure = t;
        }
        // The message reports how many pages were imported. It adds the cause's message, or a
        // fixed hint when the cause has none.
        if (failure != null) throw new IOException("已生成 " + created.size() + " 页，其余未完成，原文件保留。" + (failure.getMessage() == null ?
                "请缩小尺寸或重试" : failure.getMessage()), failure);
        return created;
    }
}
