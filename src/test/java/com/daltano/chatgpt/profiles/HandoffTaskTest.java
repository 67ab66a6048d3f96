/*
 * Runs a hand-off job through the chat page in a scripted WebView. The answer helper supplies the
 * page's reply to the app's script call that matches a text fragment. The host shadow records
 * typed text and the script calls the app makes. A job, prepared from the library dialog or
 * directly through HandoffRuntime, is delivered to MainActivity as an intent and opens a new tab.
 * The tab then installs a helper, uploads the asset through the file chooser, types the prompt,
 * sends it and stores the conversation URL. The tests also check that a replayed intent is
 * refused, that a page with existing messages stops the job, and that stopping revokes the
 * upload's grant.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.ShadowHostWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HandoffTaskTest extends AppTest {
    /**
     * This is the asset's content; uploadTo reads the granted URI back and compares it with this
     * text.
     */
    private static final String REPORT = "第一季度销售额 120 万元。";
    private MainActivity main;
    private JSONObject asset;
    /**
     * Filled by the chooser callback and kept as a field, so the second test can check after
     * cancelling that the same URI no longer opens.
     */
    private Uri[] granted;

    private void start() throws Exception {
        main = launch();
        asset = new AssetLedger(main.getFilesDir(), workspace().activeAccount).importCopy(
                new ByteArrayInputStream(REPORT.getBytes(StandardCharsets.UTF_8)), "report.txt", "text/plain", "import", null);
    }

    /** 交给 GPT from the asset library, as a user does it; returns the intent the dialog sends. */
    private Intent handOff() {
        tapDescribed(main, "更多功能");
        tap(main, "资产库");
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The main activity is paused and stopped as if the library had come to the front; deliver
        // later restarts it when it lacks window focus.
        controller.pause().stop();
        AssetWorkbenchActivity library = Robolectric.buildActivity(AssetWorkbenchActivity.class, opened).setup().get();
        until("the library", () -> find(library, "report.txt") != null);
        tap(library, "report.txt");
        choose("交给 GPT");
        until("the task dialog", () -> find(library, "新建对话并发送") != null);
        button(AlertDialog.BUTTON_POSITIVE);
        until("the prepared task", () -> shadowOf(library).peekNextStartedActivity() != null);
        return shadowOf(library).getNextStartedActivity();
    }

    /** The same request prepared directly, for a task without files. */
    private Intent prepared(boolean withFile) throws Exception {
        // Source and target are the same account, so no cross-account confirmation is needed, and
        // the nonblank instructions let an empty skill id pass.
        WorkspaceState.Account account = workspace().current();
        JSONObject request = new JSONObject().put("requestId", WorkspaceState.id()).put("sourceAccountId", account.id)
                .put("sourceStorageId", account.storageId).put("targetAccountId", account.id)
                .put("targetStorageId", account.storageId)
                .put("assetIds", withFile ? new JSONArray().put(asset.getString("id")) : new JSONArray())
                .put("crossAccountConfirmed", false).put("skillId", "").put("instructions", "请总结附件")
                .put("language", "简体中文");
        SkillCatalog catalog = new SkillCatalog(main.getAssets().open("capabilities/manifest.json"),
                main.getAssets().open("capabilities/skills.json"));
        JSONObject job = HandoffRuntime.get(main).prepare(request, catalog, () -> true);
        // The intent carries the same two extras, job id and token, that MainActivity reads from
        // the library's intent.
        return new Intent(main, MainActivity.class).putExtra("handoffJob", job.getString("id"))
                .putExtra("handoffToken", job.getString("token"));
    }

    private String status(String job) {
        try {
            return HandoffRuntime.get(main).store.get(job).getString("status");
        } catch (Exception unreadable) {
            return "";
        }
    }

    /** Delivers the task to the running app and waits for the tab it opens. */
    private WebView deliver(Intent task) {
        WebView before = currentWeb();
        controller.newIntent(task);
        // After handOff stopped the activity it has no window focus, so it is restarted and
        // resumed before the new tab can be awaited.
        if (!controller.get().hasWindowFocus()) controller.restart().resume();
        // Compares by identity, because the task must open a new WebView rather than reuse the
        // current one.
        until("the task's tab", () -> currentWeb() != before);
        return currentWeb();
    }

    /**
     * Builds the page state the app polls for. A fresh page has 0 messages, otherwise 2. Each file
     * adds a report.txt attachment and a remove button, and send is on only when text is nonempty.
     * For example, state(true, 1, "") is a fresh page with one attachment, nothing typed and send
     * off.
     */
    private static JSONObject state(boolean fresh, int files, String text) throws Exception {
        JSONArray names = new JSONArray();
        for (int index = 0; index < files; index++) names.put("report.txt");
        return new JSONObject().put("login", false).put("composer", true).put("fresh", fresh).put("text", text)
                .put("messages", fresh ? 0 : 2).put("generating", false).put("busy", false).put("error", false)
                .put("removers", files).put("attachments", names).put("send", !text.isEmpty());
    }

    /** The page installs the helper, reports a fresh conversation and opens its chooser on the tap. */
    private WebView uploadTo(WebView web, String job) throws Exception {
        String install = answer(web, "mimeMarker", new JSONObject().put("ok", true));
        // The install script embeds a marker MIME type as JSON, where a slash appears escaped as
        // \/, hence the replace before it is used.
        Matcher marker = Pattern.compile("\"mimeMarker\":\"([^\"]+)\"").matcher(install);
        assertTrue(marker.find());
        answer(web, ".state(false)", state(true, 0, ""));
        // The upload call answers with a tap point; once it is answered, the job must already be
        // in the uploading state.
        answer(web, ".upload()", new JSONObject().put("x", 20).put("y", 30));
        assertEquals("uploading", status(job));
        String mime = marker.group(1).replace("\\/", "/");
        // The chooser offers images plus the marker type, with multiple files allowed; the app
        // must grant exactly one URI for the single asset.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> granted = uris, multipleFiles("image/*", mime));
        assertEquals(1, granted.length);
        try (InputStream input = main.getContentResolver().openInputStream(granted[0])) {
            assertEquals(REPORT, new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        return web;
    }

    @Test
    public void taskUploadsTypesSendsOnceAndIsRecorded() throws Exception {
        start();
        Intent task = handOff();
        Intent again = new Intent(task);
        String job = task.getStringExtra("handoffJob");
        WebView web = uploadTo(deliver(task), job);
        // Three identical polls report the attachment in place before the restore and focus calls
        // are answered.
        for (int poll = 0; poll < 3; poll++) answer(web, ".state(false)", state(true, 1, ""));
        answer(web, ".restore()", new JSONObject().put("ok", true));
        answer(web, ".focus()", new JSONObject().put("ok", true));
        String typed = ((ShadowHostWebView) Shadow.extract(web)).typed();
        assertTrue(typed.contains("请分析这些附件"));
        assertTrue(typed.contains("- report.txt（text/plain"));
        // Reporting the typed text back makes state mark send as enabled, which lets the app issue
        // the send call answered next.
        answer(web, ".state(false)", state(true, 1, typed));
        answer(web, ".send(", new JSONObject().put("ok", true));
        ((ShadowHostWebView) Shadow.extract(web)).pushState("https://chatgpt.com/c/conv-1");
        // A non-fresh page whose last message equals the typed prompt is what confirms the send
        // and moves the job to submitted.
        answer(web, ".state(true)", state(false, 0, "").put("messages", 1).put("last", typed));
        until("the submitted task", () -> status(job).equals("submitted"));
        assertEquals("https://chatgpt.com/c/conv-1", HandoffRuntime.get(main).store.get(job)
                .getString("conversationURL"));
        // No further send call is made after the confirmation; the prompt goes out once.
        assertFalse(((ShadowHostWebView) Shadow.extract(web)).asked(".send("));

        tapDescribed(main, "更多功能");
        tap(main, "处理记录");
        assertTrue(shows(main, "已发送 · "));
        // Opens the first record in the history list; its detail must name the uploaded file.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        pump();
        assertTrue(shows(main, "- report.txt"));
        button(AlertDialog.BUTTON_NEGATIVE);

        // The tab count is taken before the copied intent is replayed, because a refused replay
        // must neither open a tab nor change the job's status.
        int tabs = workspace().current().tabs.size();
        controller.newIntent(again);
        pump();
        until("the refusal", () -> "任务授权无效、已经执行或账号已改变；不会自动重发".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(tabs, workspace().current().tabs.size());
        assertEquals("submitted", status(job));
    }

    @Test
    public void aPageWithContentStopsAndTheBannerCancelsAnUpload() throws Exception {
        start();
        Intent busy = prepared(false);
        String stopped = busy.getStringExtra("handoffJob");
        WebView web = deliver(busy);
        answer(web, "mimeMarker", new JSONObject().put("ok", true));
        // A page with 2 existing messages makes the job fail before anything is typed or focused.
        answer(web, ".state(false)", state(false, 0, ""));
        until("the stop", () -> status(stopped).equals("failed"));
        assertEquals("", ((ShadowHostWebView) Shadow.extract(web)).typed());
        assertFalse(((ShadowHostWebView) Shadow.extract(web)).asked(".focus()"));

        Intent task = prepared(true);
        String job = task.getStringExtra("handoffJob");
        uploadTo(deliver(task), job);
        // Taps the banner's stop control while the upload is in progress.
        tap(main, "停止");
        until("the cancel", () -> status(job).equals("cancelled"));
        // Once cancelled, the content URI's grant is revoked, so opening it must throw
        // FileNotFoundException; a successful open fails the test.
        try (InputStream input = main.getContentResolver().openInputStream(granted[0])) {
            fail("a revoked grant still opened");
        } catch (FileNotFoundException expected) { }
        // The cancelled record shows the task title followed by source and target account names.
        assertNotNull(find(main, "已取消 · 自定义任务\n个人账号 → 个人账号"));
    }
}
