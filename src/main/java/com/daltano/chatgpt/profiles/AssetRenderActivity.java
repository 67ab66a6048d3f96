/*
 * Reads a render task's request and page from the cache, loads the page offline in a WebView set
 * to the request's width, and writes the drawn page to the task's output file as one compressed
 * image or as a raster PDF. onCreate builds the views and starts the load. OfflineHtml's loaded
 * callback queues measure, which waits for a content height, lays the page out at full height and
 * chooses image or pdf by the request's format. Success and failure both finish the activity with
 * a result, and the shared done flag lets only the first outcome count.
 */
package com.daltano.chatgpt.profiles;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Draws a render task's static page into the requested image or A4 PDF. The page is laid out at
 * the request's width behind a cover, so the user only sees the progress text.
 */
public final class AssetRenderActivity extends Activity {
    private String task;
    private JSONObject request;
    private WebView web;
    /**
     * Counts how many times measure has re-queued itself while the page reports no height.
     */
    private int tries;
    /**
     * Set by the first success or failure, so later callbacks from the WebView do nothing.
     */
    private boolean done;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        task = getIntent().getStringExtra("task");
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        try {
            request = RenderTasks.request(getCacheDir(), task);
            String page = RenderTasks.page(getCacheDir(), task);
            // Without this a software draw only holds the part of the page that is on screen.
            WebView.enableSlowWholeDocumentDraw();
            web = new WebView(this);
            web.setBackgroundColor(Color.WHITE);
            // The WebView gets the request's width in pixels and the screen's height. The cover is
            // added after it, so the cover is drawn on top.
            root.addView(web, new FrameLayout.LayoutParams(request.getInt("width"),
                    getResources().getDisplayMetrics().heightPixels));
            TextView cover = new TextView(this);
            cover.setText("正在生成页面副本…");
            cover.setGravity(Gravity.CENTER);
            cover.setBackgroundColor(Color.WHITE);
            cover.setTextColor(Color.rgb(23, 23, 23));
            root.addView(cover, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // The loaded callback does not measure directly; it posts measure to run later on the
            // WebView's thread.
            OfflineHtml.load(web, page, () -> web.post(this::measure), this::fail);
        } catch (Exception error) {
            // Covers a missing or unreadable task folder, invalid request JSON and a missing
            // width.
            fail("转换任务无效，原文件保留");
        }
    }

    /**
     * The page may report no height right after loading; it is asked again for up to a second.
     */
    private void measure() {
        if (done || web == null) return;
        // After ten retries, or about a second, the code goes on even with a height of 0, and
        // Math.max below turns that into a one-row page.
        if (web.getContentHeight() == 0 && tries++ < 10) {
            web.postDelayed(this::measure, 100);
            return;
        }
        try {
            // getContentHeight is in CSS pixels, so it is scaled to device pixels; for example,
            // 1500 at density 2.0 gives 3000 rows.
            int height = Math.max(1, Math.round(web.getContentHeight()
                    * getResources().getDisplayMetrics().density));
            File output = RenderTasks.output(getCacheDir(), task);
            // The page is laid out once at its full height; each bitmap then draws a band of it.
            web.measure(View.MeasureSpec.makeMeasureSpec(request.getInt("width"), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            web.layout(0, 0, request.getInt("width"), height);
            // Every format other than PDF goes through image.
            if (request.getString("format").equals("PDF")) pdf(output, height);
            else image(output, height);
            done = true;
            setResult(RESULT_OK, new Intent().putExtra("task", task));
            finish();
        } catch (Exception | OutOfMemoryError error) {
            fail(error instanceof IOException && error.getMessage() != null ? error.getMessage()
                    : "页面绘制失败，请选择较小宽度");
        }
    }

    /**
     * Draws the laid-out page's rows from top to top + rows.
     */
    private Bitmap draw(int width, int top, int rows) {
        Bitmap bitmap = Bitmap.createBitmap(width, rows, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        // Shifting up by top puts page row top at bitmap row 0. Rows outside the bitmap are
        // clipped.
        canvas.translate(0, -top);
        web.draw(canvas);
        return bitmap;
    }

    private void image(File output, int height) throws Exception {
        int width = request.getInt("width");
        // At most 16,384 rows and 16,000,000 pixels. At width 4096 that allows 3906 rows; at width
        // 1280, 12,500; at width 640 the row cap of 16,384 applies first.
        if (height > 16_384 || (long) width * height > 16_000_000L)
            throw new IOException("页面过长，超过 1600 万像素，请选择较小宽度或 PDF");
        String format = request.getString("format");
        Bitmap bitmap = draw(width, 0, height);
        try (OutputStream stream = new FileOutputStream(output)) {
            // JPEG and lossy WebP use the requested quality; all other formats become PNG, which
            // is lossless.
            Bitmap.CompressFormat target = format.equals("JPEG") ? Bitmap.CompressFormat.JPEG
                    : format.equals("WEBP") ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.PNG;
            if (!bitmap.compress(target, request.getInt("quality"), stream)) throw new IOException("图片编码未完成");
        } finally {
            bitmap.recycle();
        }
    }

    private void pdf(File output, int height) throws Exception {
        int width = request.getInt("width");
        // Rows per PDF page keep a 762:515 height-to-width ratio; for example, width 1280 gives
        // 1280 × 762 / 515 = 1893.9, floored to 1893.
        int pageRows = (int) Math.floor(width * 762.0 / 515.0);
        // Ceiling division. A height of 4000 with 1893 rows per page gives 3 pages, and the last
        // page holds 4000 − 3786 = 214 rows.
        int pages = (height + pageRows - 1) / pageRows;
        if (pages > 100) throw new IOException("页面过长，PDF 最多 100 页");
        try (OutputStream stream = new FileOutputStream(output)) {
            RasterPdfWriter writer = new RasterPdfWriter(stream, width, pages);
            // One row of ARGB ints, reused for every row of every strip.
            int[] pixels = new int[width];
            for (int page = 0; page < pages; page++) {
                int pageTop = page * pageRows, rows = Math.min(pageRows, height - pageTop);
                writer.beginPage(rows);
                // Each page is drawn in strips of at most 1024 rows, so only one strip bitmap
                // exists at a time; a 1893-row page is drawn as 1024 rows and then 869.
                for (int top = 0; top < rows; top += 1024) {
                    int strip = Math.min(1024, rows - top);
                    Bitmap bitmap = draw(width, pageTop + top, strip);
                    try {
                        // The callback receives a row of this strip bitmap and a byte array, which
                        // it fills with three bytes per pixel (red, green, blue) taken from the
                        // ARGB int; alpha is dropped.
                        writer.strip(strip, (row, rgb) -> {
                            bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
                            for (int x = 0; x < width; x++) {
                                rgb[x * 3] = (byte) (pixels[x] >> 16);
                                rgb[x * 3 + 1] = (byte) (pixels[x] >> 8);
                                rgb[x * 3 + 2] = (byte) pixels[x];
                            }
                        });
                    } finally {
                        bitmap.recycle();
                    }
                }
                writer.endPage();
            }
            writer.finish();
        }
    }

    /**
     * Does nothing if an outcome has already been reported, so only the first error message is
     * returned.
     */
    private void fail(String message) {
        if (done) return;
        done = true;
        setResult(RESULT_CANCELED, new Intent().putExtra("error", message));
        finish();
    }

    @Override protected void onDestroy() {
        // Stops and destroys the WebView and clears the field, so a measure call that runs later
        // returns at its null check.
        if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        super.onDestroy();
    }
}
