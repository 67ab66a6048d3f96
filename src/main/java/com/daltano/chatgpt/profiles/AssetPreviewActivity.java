/*
 * Shows a read-only preview of one asset from an account's ledger, chosen by its stored MIME type
 * and name: a PDF page, a downsampled raster image, HTML or SVG in an offline WebView, or strict
 * UTF-8 text. onCreate builds the header and status line, then loads and classifies the file on a
 * single background thread. Results reach the UI through runOnUiThread, and each UI callback
 * returns early once onDestroy has set dead. PDF paging reuses that thread through renderPdf, with
 * the page, pages and rendering fields carrying state between turns.
 */
package com.daltano.chatgpt.profiles;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AssetPreviewActivity extends ComponentActivity {
    /**
     * A single thread keeps file loading and PDF page renders in order, so page and pages are
     * changed by only one renderer at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private LinearLayout root;
    private LinearLayout controls;
    private TextView status;
    private ImageView picture;
    private WebView web;
    private AssetLedger ledger;
    private String id;
    private int page;
    private int pages = 1;
    /**
     * Set and cleared only on the UI thread. It stops a second page-button tap from queuing a
     * render while one is still pending.
     */
    private boolean rendering;
    private volatile boolean dead;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        setContentView(root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(dp(16) + system.left, system.top, dp(16) + system.right, system.bottom);
            return insets;
        });
        controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setMinimumHeight(dp(54));
        HorizontalScrollView controlScroller = new HorizontalScrollView(this);
        controlScroller.setHorizontalScrollBarEnabled(false);
        controlScroller.addView(controls, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        root.addView(controlScroller, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Button back = button("返回资产");
        controls.addView(back);
        back.setOnClickListener(v -> finish());
        status = new TextView(this);
        StudioTypography.text(status, 15);
        status.setMaxLines(3);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setTextColor(Color.DKGRAY);
        status.setPadding(0, dp(10), 0, dp(10));
        status.setText("正在读取文件…");
        root.addView(status);
        id = getIntent().getStringExtra("asset");
        String account = getIntent().getStringExtra("account");
        executor.execute(() -> {
            try {
                // The returned value is discarded, so this call matters only for any exception it
                // throws, which error() then shows.
                WorkspaceFiles.read(getFilesDir()).find(account);
                ledger = new AssetLedger(getFilesDir(), account);
                JSONObject entry = ledger.get(id);
                File file = ledger.verifiedFile(id);
                String name = entry.getString("name"), mime = entry.getString("mime");
                String lower = name.toLowerCase(Locale.ROOT);
                if (mime.equals("application/pdf") || lower.endsWith(".pdf")) showPdf(file, name);
                else if (mime.startsWith("image/") && !mime.equals("image/svg+xml") && !lower.endsWith(".svg")) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // This first pass reads only the dimensions, so unreadable or oversized images
                    // are rejected before any pixels are allocated.
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), bounds);
                    // The product is computed as a long to avoid int overflow, and images over
                    // 128,000,000 pixels are refused.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 32_000_000L * 4)
                        throw new IOException("图片尺寸不可预览，请导出后查看");
                    BitmapFactory.Options decode = new BitmapFactory.Options();
                    decode.inSampleSize = 1;
                    while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 2048) decode.inSampleSize *= 2;
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), decode);
                    if (bitmap == null) throw new IOException("无法读取图片");
                    runOnUiThread(() -> showBitmap(bitmap, name + " · " + decode.outWidth + " × " + decode.outHeight));
                } else if (textFormat(mime, lower)) {
                    if (file.length() > 2L * 1024 * 1024) throw new IOException("文本预览上限 2 MiB，请导出后查看");
                    // REPORT makes invalid UTF-8 throw instead of inserting replacement
                    // characters, so a binary file labelled as text ends in error() rather than in
                    // garbled output.
                    String text = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(Files.readAllBytes(file.toPath()))).toString();
                    if (mime.equals("text/html") || lower.endsWith(".html") || lower.endsWith(".htm") ||
                            lower.endsWith(".svg") || mime.equals("image/svg+xml")) {
                        // Raw SVG markup is wrapped in a minimal HTML document so that OfflineHtml
                        // renders it inline. HTML is passed through unchanged.
                        String html = lower.endsWith(".svg") || mime.equals("image/svg+xml")
                                ? "<!doctype html><html><head></head><body>" + text + "</body></html>" : text;
                        runOnUiThread(() -> showHtml(html, name));
                    } else runOnUiThread(() -> {
                        if (dead) return;
                        status.setText(name);
                        ScrollView scroll = new ScrollView(this);
                        TextView body = new TextView(this);
                        body.setText(text);
                        body.setTextIsSelectable(true);
                        body.setTextColor(Color.rgb(23, 23, 23));
                        body.setTextSize(15);
                        body.setTypeface(Typeface.MONOSPACE);
                        scroll.addView(body);
                        // Weight 1 with zero height lets the scroll view take the space left below
                        // the controls and status line.
                        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
                    });
                } else throw new IOException("此格式请导出后使用对应应用查看");
            } catch (Exception e) { error(e); }
        });
    }

    private void showBitmap(Bitmap bitmap, String title) {
        if (dead) return;
        status.setText(title);
        // One ImageView is created lazily and reused, so later PDF pages replace the image instead
        // of stacking new views.
        if (picture == null) {
            picture = new ImageView(this);
            picture.setAdjustViewBounds(true);
            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            root.addView(picture, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        }
        picture.setImageBitmap(bitmap);
        picture.setContentDescription("文件图片预览");
    }

    /**
     * Runs on the executor thread. It opens the file again on each call and renders only the
     * current page.
     */
    private void showPdf(File file, String name) throws Exception {
        final Bitmap bitmap;
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            pages = renderer.getPageCount();
            if (pages < 1) throw new IOException("PDF 没有可预览的页面");
            // Clamping keeps page valid if the page count comes back smaller than a page index set
            // earlier.
            page = Math.max(0, Math.min(page, pages - 1));
            try (PdfRenderer.Page current = renderer.openPage(page)) {
                // Fits the page inside a 2048 box while keeping its aspect ratio. A 612 × 792 page
                // scales by about 2.586 to 1583 × 2048.
                float scale = Math.min(2048f / current.getWidth(), 2048f / current.getHeight());
                bitmap = Bitmap.createBitmap(Math.max(1, Math.round(current.getWidth() * scale)),
                        Math.max(1, Math.round(current.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                // The bitmap is filled with white before rendering, so areas the page leaves
                // unpainted show white rather than transparent.
                bitmap.eraseColor(Color.WHITE);
                current.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
        }
        runOnUiThread(() -> {
            if (dead) return;
            showBitmap(bitmap, name + " · " + (page + 1) + " / " + pages);
            // A count of one means only the back button exists, so the page buttons are added on
            // the first render and never again.
            if (controls.getChildCount() == 1) {
                Button previous = button("上一页"), next = button("下一页");
                controls.addView(previous);
                controls.addView(next);
                previous.setOnClickListener(v -> renderPdf(-1, name));
                next.setOnClickListener(v -> renderPdf(1, name));
            }
        });
    }

    private void renderPdf(int delta, String name) {
        // Ignores taps after onDestroy has shut the executor down, and while a render is still
        // pending.
        if (executor.isShutdown() || rendering) return;
        rendering = true;
        executor.execute(() -> {
            try {
                int next = page + delta;
                // An out-of-range step renders nothing but still clears rendering in finally, so
                // the buttons keep working at the first and last page.
                if (next >= 0 && next < pages) {
                    page = next;
                    showPdf(ledger.verifiedFile(id), name);
                }
            } catch (Exception e) { error(e); }
            finally { runOnUiThread(() -> rendering = false); }
        });
    }

    private void showHtml(String html, String name) {
        if (dead) return;
        status.setText(name + " · HTML 静态预览，外部资源不可用");
        web = new WebView(this);
        web.setTag("asset-html-preview");
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setDisplayZoomControls(false);
        root.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // The failure callback removes and destroys the WebView and puts the message in the status
        // line. Success needs no action.
        OfflineHtml.load(web, html, () -> {}, message -> {
            if (dead) return;
            if (web != null) { root.removeView(web); web.destroy(); web = null; }
            status.setText(message);
        });
    }

    /**
     * Matches by MIME type or by file suffix, so files stored with a generic type can still be
     * previewed by name.
     */
    private boolean textFormat(String mime, String lower) {
        if (mime.startsWith("text/") || mime.equals("application/json") || mime.equals("image/svg+xml")) return true;
        for (String suffix : new String[]{".md", ".txt", ".csv", ".json", ".log", ".js", ".css", ".xml", ".html", ".htm", ".svg"})
            if (lower.endsWith(suffix)) return true;
        return false;
    }

    private void error(Exception e) {
        // A null exception message falls back to a generic hint, so the status line does not stay
        // on the loading text.
        runOnUiThread(() -> { if (dead) return; status.setText(e.getMessage() == null ? "暂时无法预览，请导出后查看" : e.getMessage()); });
    }

    private Button button(String text) {
        Button b = new Button(this);
        StudioTypography.button(b);
        b.setText(text);
        b.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(245, 245, 245)));
        return b;
    }
    /**
     * Converts dp to pixels using the screen density: 16 at density 2.75 becomes 44.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onDestroy() {
        // dead is set first so that callbacks already posted by the worker see it and skip
        // touching views.
        dead = true;
        executor.shutdownNow();
        if (web != null) { root.removeView(web); web.stopLoading(); web.destroy(); web = null; }
        super.onDestroy();
    }
}
