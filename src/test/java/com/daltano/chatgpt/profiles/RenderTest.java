/*
 * Tests converting stored assets through the page render. An asset is imported into the account's
 * AssetLedger and the AssetWorkbenchActivity is opened on it. A conversion is chosen through
 * dialogs, and the AssetRenderActivity the workbench starts is run by hand, with its result fed
 * back through onActivityResult. The converted copy is then found in the ledger by name and its
 * file decoded. A further test checks that RenderTasks.prepare refuses bad requests and that
 * results that do not match their task are dropped while the source stays untouched.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RenderTest extends AppTest {
    /**
     * Set by asset and used by the later helpers of the same test.
     */
    private AssetWorkbenchActivity workbench;
    private AssetLedger ledger;

    /**
     * Launches the main activity first so the workspace and active account exist. It then imports
     * the text as a new asset, opens the workbench for that account and waits until the asset name
     * is shown.
     */
    private JSONObject asset(String name, String mime, String content) throws Exception {
        launch();
        ledger = new AssetLedger(context().getFilesDir(), workspace().activeAccount);
        JSONObject record = ledger.importCopy(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
                name, mime, "import", null);
        workbench = Robolectric.buildActivity(AssetWorkbenchActivity.class, new Intent(context(), AssetWorkbenchActivity.class)
                .putExtra("account", workspace().activeAccount)).setup().get();
        until("the asset list", () -> find(workbench, name) != null);
        return record;
    }

    /** Runs the page render as the system would start it, and hands its result back. */
    private JSONObject render(String name) throws Exception {
        // Takes the intent the workbench started for a result and runs the renderer until it
        // finishes itself. It then hands the renderer's result code and intent back under request
        // code 12.
        Intent started = shadowOf(workbench).getNextStartedActivityForResult().intent;
        assertEquals(AssetRenderActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<AssetRenderActivity> renderer = Robolectric.buildActivity(AssetRenderActivity.class, started).setup();
        until("the render", () -> renderer.get().isFinishing());
        workbench.onActivityResult(12, shadowOf(renderer.get()).getResultCode(), shadowOf(renderer.get()).getResultIntent());
        until("the conversion to end", () -> ShadowToast.shownToastCount() > 0);
        // The toast says a converted copy was archived and the original left unchanged.
        assertEquals("转换副本已归档，原文件未修改", ShadowToast.getTextOfLatestToast());
        return converted(name);
    }

    /**
     * Gives the first ledger entry with that name, or null if there is none or listing fails.
     */
    private JSONObject converted(String name) {
        try {
            for (JSONObject item : ledger.list()) if (item.getString("name").equals(name)) return item;
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * A Markdown file is first asked for its PDF target. format is the position chosen for the
     * format; here 0 gives PNG for HTML and 3 gives PDF for Markdown.
     */
    private void startPageConversion(String name, int format) {
        tap(workbench, name);
        choose("转换格式");
        if (name.endsWith(".md")) choose("PDF");
        select(0, format);
        button(android.app.AlertDialog.BUTTON_POSITIVE);
        until("the render request", () -> shadowOf(workbench).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void htmlIsPreviewedOfflineAndConvertedToPng() throws Exception {
        JSONObject source = asset("page.html", "text/html", "<h1>报告</h1><img src=\"https://example.org/a.png\">");
        tap(workbench, "page.html");
        choose("预览查看");
        Intent preview = shadowOf(workbench).getNextStartedActivity();
        AssetPreviewActivity viewer = Robolectric.buildActivity(AssetPreviewActivity.class, preview).setup().get();
        // JavaScript is off and the HTML is loaded as data, so the remote image is not fetched, as
        // the notice about unavailable external resources says.
        until("the preview", () -> shows(viewer, "HTML 静态预览，外部资源不可用"));
        List<android.view.View> webs = new ArrayList<>();
        collect(viewer.getWindow().getDecorView(), WebView.class, webs);
        WebView web = (WebView) webs.get(0);
        assertFalse(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>报告</h1>"));

        startPageConversion("page.html", 0);
        // The copy is named from the source base name plus -converted and the new extension, and
        // parentId points back to the source.
        JSONObject png = render("page-converted.png");
        assertEquals(source.getString("id"), png.getString("parentId"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ledger.verifiedFile(png.getString("id")).getPath(), bounds);
        // Only the bounds are decoded, which is enough to read a width of 1280 pixels and the PNG
        // type.
        assertEquals(1280, bounds.outWidth);
        assertEquals("image/png", bounds.outMimeType);
        // The source hash is unchanged, so the conversion added a new asset instead of editing the
        // original.
        assertEquals(source.getString("sha256"), ledger.get(source.getString("id")).getString("sha256"));
    }

    @Test
    public void markdownBecomesAPdfWhosePagesOpen() throws Exception {
        JSONObject source = asset("notes.md", "text/markdown", "# 标题\n\n- 一\n- 二\n");
        startPageConversion("notes.md", 3);
        JSONObject pdf = render("notes-converted.pdf");
        assertEquals(source.getString("id"), pdf.getString("parentId"));
        assertEquals("application/pdf", pdf.getString("mime"));
        try (ParcelFileDescriptor input = ParcelFileDescriptor.open(ledger.verifiedFile(pdf.getString("id")),
                ParcelFileDescriptor.MODE_READ_ONLY); PdfRenderer reader = new PdfRenderer(input)) {
            assertTrue(reader.getPageCount() >= 1);
            // 595 points is the width of an A4 page.
            try (PdfRenderer.Page page = reader.openPage(0)) { assertEquals(595, page.getWidth()); }
        }
    }

    @Test
    public void requestsAndResultsThatDoNotMatchAreRefused() throws Exception {
        JSONObject source = asset("page.html", "text/html", "<p>hi</p>");
        File cache = context().getCacheDir();
        String id = source.getString("id");
        // Each row changes one value of an otherwise accepted request: an unknown format, a width
        // other than 1280, and 0 in place of 90.
        for (Object[] bad : new Object[][] {{"GIF", 1280, 90}, {"PNG", 1000, 90}, {"PNG", 1280, 0}}) {
            try {
                RenderTasks.prepare(cache, ledger, id, (String) bad[0], (int) bad[1], (int) bad[2], "a", () -> true);
                fail("accepted " + bad[0] + " " + bad[1]);
            } catch (java.io.IOException expected) { }
        }
        // About 2 MiB of text plus the tags, so prepare must refuse the source by size even with
        // valid settings.
        String big = "<p>" + "x".repeat(2 * 1024 * 1024) + "</p>";
        String bigId = ledger.importCopy(new ByteArrayInputStream(big.getBytes(StandardCharsets.UTF_8)), "big.html",
                "text/html", "import", null).getString("id");
        try {
            RenderTasks.prepare(cache, ledger, bigId, "PNG", 1280, 90, "a", () -> true);
            fail("accepted a source over 2 MiB");
        } catch (java.io.IOException expected) { }

        // A result for another task is rejected and the prepared task removed.
        startPageConversion("page.html", 0);
        Intent started = shadowOf(workbench).getNextStartedActivityForResult().intent;
        String task = started.getStringExtra("task");
        // The result names a fresh task id instead of the started one. The workbench must refuse
        // it, say the original is kept, and delete the prepared task folder.
        workbench.onActivityResult(12, Activity.RESULT_OK, new Intent().putExtra("task", WorkspaceState.id()));
        until("the refusal", () -> "转换未完成，原件保留".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(cache, "render-tasks/" + task).exists());

        // A result whose width differs from the request is rejected too.
        JSONObject request = RenderTasks.prepare(cache, ledger, id, "PNG", 1280, 90, "a", () -> true);
        // A 640 pixel PNG is written where the task's output is expected, and accept must reject
        // it because the request was for 1280.
        android.graphics.Bitmap narrow = android.graphics.Bitmap.createBitmap(640, 10, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream output = new java.io.FileOutputStream(RenderTasks.output(cache, request.getString("task")))) {
            narrow.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, output);
        }
        try {
            RenderedConversions.accept(context(), ledger, request, () -> true);
            fail("accepted a result of the wrong width");
        } catch (java.io.IOException expected) { }
        RenderTasks.cleanup(cache, request.getString("task"));
        assertFalse(new File(cache, "render-tasks/" + request.getString("task")).exists());
        assertNotNull(ledger.get(id));
        // Only the source and the big HTML file remain, so the refused conversions left no asset
        // behind.
        assertEquals(2, ledger.list().size());
    }
}
