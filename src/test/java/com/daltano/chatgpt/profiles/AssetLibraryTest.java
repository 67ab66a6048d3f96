/*
 * Exercises the asset library and preview screens against an AssetLedger for the active account.
 * Files reach the ledger either straight through importCopy or through the library's own picker.
 * The library is then driven by searching for a name, tapping its row and picking an action, and
 * the ledger's records and stored bytes are checked afterwards. Actions that finish in the
 * background are awaited through their closing toast.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A tall, narrow screen configuration applied to each test in this class.
 */
@Config(qualifiers = "w360dp-h900dp")
public class AssetLibraryTest extends AppTest {
    private AssetWorkbenchActivity library;
    private AssetLedger ledger;

    /**
     * launch() comes first so the saved workspace has an active account to open the ledger for.
     */
    private void open() throws Exception {
        launch();
        ledger = new AssetLedger(context().getFilesDir(), workspace().activeAccount);
    }

    private void showLibrary() throws Exception {
        library = Robolectric.buildActivity(AssetWorkbenchActivity.class, new Intent(context(), AssetWorkbenchActivity.class)
                .putExtra("account", workspace().activeAccount)).setup().get();
        pump();
    }

    private JSONObject add(String name, String mime, byte[] bytes) throws Exception {
        // Copies the bytes in under the given name and MIME type; the returned record carries the
        // id and sha256 that later checks use.
        return ledger.importCopy(new ByteArrayInputStream(bytes), name, mime, "import", null);
    }

    private void act(String name, String action) {
        // Typing the name into the search field narrows the list; the row is then awaited, tapped,
        // and the action picked from the list dialog it opens.
        type(library, "搜索文件名", name);
        until(name + " in the list", () -> find(library, name) != null);
        tap(library, name);
        choose(action);
    }

    private void finished(String notice) {
        // Waits for the exact toast text, then resets toasts so a later call cannot match this one
        // again.
        until(notice, () -> notice.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private JSONObject record(String name) throws Exception {
        // First record with exactly this name, or null; the deletion check waits for that null.
        for (JSONObject item : ledger.list()) if (item.getString("name").equals(name)) return item;
        return null;
    }

    private List<JSONObject> children(JSONObject parent) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Derived copies point at their source through parentId. The assert compares the source's
        // stored sha256 with the given record, so it fails if a conversion changed the original.
        for (JSONObject item : ledger.list()) if (parent.getString("id").equals(item.optString("parentId"))) found.add(item);
        assertEquals(parent.getString("sha256"), ledger.get(parent.getString("id")).getString("sha256"));
        return found;
    }

    private String text(JSONObject item) throws Exception {
        // verifiedFile gives the stored file for an id; its bytes are decoded as UTF-8.
        return new String(Files.readAllBytes(ledger.verifiedFile(item.getString("id")).toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] png(int width, int height) {
        // A solid red bitmap of the given size saved as PNG at quality 100; png(300, 200) gives
        // the size the preview title reads back.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private static byte[] pdf(int pages) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            for (int index = 0; index < pages; index++) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                // A black box on the top half of each page; the page draws nothing on the bottom half.
                try (PDPageContentStream ink = new PDPageContentStream(document, page)) {
                    // PDF coordinates start at the bottom, so a rectangle from half the height
                    // upward covers the top half.
                    ink.addRect(0, PDRectangle.A4.getHeight() / 2, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight() / 2);
                    ink.fill();
                }
            }
            document.save(bytes);
            return bytes.toByteArray();
        }
    }

    @Test
    public void filesAreImportedExportedKeptAndDeleted() throws Exception {
        // Documents is installed before any put, since install() creates the folder and registers
        // the provider that the picker results point at.
        Documents.install();
        open();
        showLibrary();
        tap(library, "导入文件");
        Intent picker = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        ClipData picked = ClipData.newRawUri("", Documents.put("notes.txt", "第一份".getBytes(StandardCharsets.UTF_8)));
        picked.addItem(new ClipData.Item(Documents.put("table.csv", "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8))));
        Intent result = new Intent();
        result.setClipData(picked);
        // The pick comes back as ClipData holding two URIs, as from a picker that allows several
        // files, under request code 10.
        library.onActivityResult(10, Activity.RESULT_OK, result);
        finished("文件已复制到当前账号，原文件未修改");
        assertEquals("第一份", text(record("notes.txt")));
        assertNotNull(record("table.csv"));

        act("notes.txt", "导出副本");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(library).getNextStartedActivityForResult().intent.getAction());
        // The export goes to a new empty document under request code 11; afterwards its bytes must
        // equal the original's.
        library.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(Documents.put("copy.txt", new byte[0])));
        finished("文件已导出");
        assertArrayEquals("第一份".getBytes(StandardCharsets.UTF_8), Documents.read("copy.txt"));

        act("notes.txt", "收藏");
        assertTrue(record("notes.txt").getBoolean("favorite"));
        act("notes.txt", "重命名");
        dialogField().setText("会议.txt");
        button(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(record("会议.txt"));
        act("会议.txt", "移至回收站");
        assertTrue(record("会议.txt").getBoolean("trashed"));
        tap(library, "全部文件 ▾");
        choose("回收站");
        act("会议.txt", "恢复文件");
        assertFalse(record("会议.txt").getBoolean("trashed"));
        // Restoring took the file out of the trash view, so it is trashed again through the ledger
        // before the permanent delete is picked in that view.
        ledger.trash(record("会议.txt").getString("id"), true);
        act("会议.txt", "彻底删除");
        button(AlertDialog.BUTTON_POSITIVE);
        // Deletion is awaited rather than checked at once; afterwards table.csv is the only record
        // left.
        until("the deletion", () -> { try { return record("会议.txt") == null; } catch (Exception e) { return false; } });
        assertEquals(1, ledger.list().size());
    }

    @Test
    public void pdfImagesAndTextArePreviewed() throws Exception {
        open();
        JSONObject document = add("manual.pdf", "application/pdf", pdf(2));
        JSONObject image = add("photo.png", "image/png", png(300, 200));
        JSONObject notes = add("notes.txt", "text/plain", "会议纪要：下周发布".getBytes(StandardCharsets.UTF_8));
        Intent preview = new Intent(context(), AssetPreviewActivity.class).putExtra("account", workspace().activeAccount);
        AssetPreviewActivity pdfView = Robolectric.buildActivity(AssetPreviewActivity.class,
                new Intent(preview).putExtra("asset", document.getString("id"))).setup().get();
        // The title line reads name · page / pages; with the pdf() content, the top quarter of a
        // rendered page is black and the bottom quarter white.
        until("page 1", () -> shows(pdfView, "manual.pdf · 1 / 2"));
        List<android.view.View> pages = new ArrayList<>();
        collect(pdfView.getWindow().getDecorView(), ImageView.class, pages);
        Bitmap shown = ((BitmapDrawable) ((ImageView) pages.get(0)).getDrawable()).getBitmap();
        assertEquals(Color.BLACK, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4));
        assertEquals(Color.WHITE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 3 / 4));
        tap(pdfView, "下一页");
        until("page 2", () -> shows(pdfView, "manual.pdf · 2 / 2"));
        tap(pdfView, "上一页");
        until("page 1 again", () -> shows(pdfView, "manual.pdf · 1 / 2"));

        AssetPreviewActivity imageView = Robolectric.buildActivity(AssetPreviewActivity.class,
                new Intent(preview).putExtra("asset", image.getString("id"))).setup().get();
        until("the picture", () -> shows(imageView, "photo.png · 300 × 200"));
        List<android.view.View> pictures = new ArrayList<>();
        collect(imageView.getWindow().getDecorView(), ImageView.class, pictures);
        // The picture view is found by its content description; the title above already showed the
        // 300 × 200 pixel size given to png().
        assertTrue(pictures.stream().anyMatch(view -> "文件图片预览".contentEquals(String.valueOf(view.getContentDescription()))));

        AssetPreviewActivity textView = Robolectric.buildActivity(AssetPreviewActivity.class,
                new Intent(preview).putExtra("asset", notes.getString("id"))).setup().get();
        until("the text", () -> shows(textView, "会议纪要：下周发布"));
    }

    @Test
    public void conversionsMakeNewCopiesAndKeepTheOriginal() throws Exception {
        open();
        JSONObject image = add("photo.png", "image/png", png(800, 600));
        JSONObject document = add("manual.pdf", "application/pdf", pdf(2));
        JSONObject table = add("table.csv", "text/csv", "名称,数量\n苹果,3\n梨,=1+1\n".getBytes(StandardCharsets.UTF_8));
        JSONObject data = add("data.json", "application/json", "[{\"a\":\"1\",\"b\":\"=SUM(A1)\"}]".getBytes(StandardCharsets.UTF_8));
        JSONObject markdown = add("notes.md", "text/markdown", "# 标题\n\n*强调*".getBytes(StandardCharsets.UTF_8));
        showLibrary();

        // An 800 × 600 image with these two drop-down choices yields a JPEG of 640 × 480, four
        // fifths of each side.
        act("photo.png", "转换格式");
        select(0, 1);
        select(1, 1);
        button(AlertDialog.BUTTON_POSITIVE);
        finished("转换副本已归档，原文件未修改");
        JSONObject jpeg = children(image).get(0);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ledger.verifiedFile(jpeg.getString("id")).getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(640, bounds.outWidth);
        assertEquals(480, bounds.outHeight);

        act("manual.pdf", "转换格式");
        // Pages 1 and 2 each become one PNG child, so two children result.
        dialogField().setText("1,2");
        button(AlertDialog.BUTTON_POSITIVE);
        finished("PDF 图片副本已归档，原文件未修改");
        assertEquals(2, children(document).size());
        assertEquals("image/png", children(document).get(0).getString("mime"));

        act("table.csv", "转换格式");
        button(AlertDialog.BUTTON_POSITIVE);
        finished("转换副本已归档，原文件未修改");
        // The CSV copy is a JSON array of objects keyed by the header row, so the first row gives
        // 名称 = 苹果.
        JSONArray rows = new JSONArray(text(children(table).get(0)));
        assertEquals("苹果", rows.getJSONObject(0).getString("名称"));

        act("data.json", "转换格式");
        button(AlertDialog.BUTTON_POSITIVE);
        finished("转换副本已归档，原文件未修改");
        // A cell starting with = is kept in the output with an apostrophe in front.
        assertTrue(text(children(data).get(0)).contains("'=SUM(A1)"));

        act("notes.md", "转换格式");
        choose("HTML");
        button(AlertDialog.BUTTON_POSITIVE);
        finished("转换副本已归档，原文件未修改");
        // Choosing HTML turns the # heading into an h1 element.
        assertTrue(text(children(markdown).get(0)).contains("<h1>标题</h1>"));
    }
}
