/*
 * Covers local draft recovery. The typed text and reading position of a chat page are captured,
 * stored encrypted per account, storage space and tab, and put back after a restart. The tests
 * reach it through the account menu, answer the page script with prepared JSON and inspect the
 * files under page-recovery. They also check that temporary chats and sign-in pages are skipped,
 * and that clearing an account wins over a save that arrives afterwards.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PageRecoveryTest extends AppTest {
    private static final String DRAFT = "请帮我把第三节改短";

    /**
     * Shapes the JSON the page script reports: the draft text, a scroll offset and ratio, and an
     * anchor naming a message and an offset inside it.
     */
    private static JSONObject page(String draft) throws Exception {
        return new JSONObject().put("draft", draft).put("scroll", 480).put("ratio", 0.4)
                .put("anchor", new JSONObject().put("kind", "message").put("value", "m-17").put("offset", 12));
    }

    private WebView openConversation(String url) {
        WebView web = currentWeb();
        web.loadUrl(url);
        pump();
        return web;
    }

    /**
     * Opens the more-functions menu, then account management, then picks the local draft entry.
     */
    private void localDraft(MainActivity activity) {
        tapDescribed(activity, "更多功能");
        tap(activity, "账号管理");
        choose("本机草稿");
    }

    @Test
    public void draftIsKeptEncryptedShownAndPutBackAfterARestart() throws Exception {
        MainActivity activity = launch();
        WebView web = openConversation("https://chatgpt.com/c/abc");
        localDraft(activity);
        answer(web, "prompt-textarea", page(DRAFT));
        until("the draft dialog", () -> find(activity, DRAFT) != null);
        assertTrue(shows(activity, "本地恢复草稿 · 个人账号"));
        WorkspaceState.Account account = workspace().current();
        // Records live at page-recovery/<account id>/<storage id>/<tab id>.bin under the app's
        // files folder.
        File folder = new File(activity.getFilesDir(), "page-recovery/" + account.id + "/" + account.storageId);
        File stored = new File(folder, account.current().id + ".bin");
        until("the encrypted record", stored::exists);
        // ISO-8859-1 maps each byte to one char. Searching for the draft's UTF-8 bytes therefore
        // shows whether the plain text reached the file.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1)
                .contains(new String(DRAFT.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));

        // The app is closed and its process starts again.
        button(AlertDialog.BUTTON_NEGATIVE);
        activity.finish();
        controller.pause().stop().destroy();
        freshProcess();
        MainActivity again = launch();
        WebView restored = currentWeb();
        // After the restart the tab reopens its saved conversation. An answer with draft set to
        // true makes the app report that the draft and reading position were restored.
        assertEquals("https://chatgpt.com/c/abc", shadowOf(restored).getLastLoadedUrl());
        answer(restored, DRAFT, new JSONObject().put("draft", true));
        assertEquals("已恢复本地草稿与阅读位置", ShadowToast.getTextOfLatestToast());

        tapDescribed(again, "更多功能");
        tap(again, "账号管理");
        choose("清除本机登录数据");
        button(AlertDialog.BUTTON_POSITIVE);
        // Clearing the local sign-in data deletes the recovery folder and gives the account a new
        // storage id.
        assertFalse(folder.exists());
        assertNotEquals(account.storageId, workspace().current().storageId);
    }

    @Test
    public void aSwitchKeepsTheDraftOfThePageBeingLeft() throws Exception {
        MainActivity activity = launch();
        WebView first = openConversation("https://chatgpt.com/c/alpha-1");
        WorkspaceState.Account account = workspace().current();
        String tab = account.current().id;
        tapDescribed(activity, "更多功能");
        tap(activity, "新建标签页");
        answer(first, "prompt-textarea", page(DRAFT));
        // A second store on the same folder and the device recovery cipher reads what the app
        // wrote. The draft of the tab being left must appear under that tab's id and address.
        PageRecoveryStore store = new PageRecoveryStore(activity.getFilesDir(),
                DevicePayloadKeys.recoveryCipher(activity.getApplicationContext()));
        until("the draft stored for tab 1", () -> {
            try {
                JSONObject stored = store.load(account.id, account.storageId, tab, "https://chatgpt.com/c/alpha-1");
                return stored != null && DRAFT.equals(stored.optString("draft"));
            } catch (Exception e) { return false; }
        });
    }

    @Test
    public void temporaryAndSignInPagesAreNotCapturedAndAClearDropsALateSave() throws Exception {
        MainActivity activity = launch();
        for (String url : new String[] {"https://chatgpt.com/?temporary-chat=true", "https://chatgpt.com/auth/login"}) {
            WebView web = openConversation(url);
            String before = shadowOf(web).getLastEvaluatedJavascript();
            localDraft(activity);
            // No new script ran on these pages, and the app reports that there is no local draft.
            assertEquals(before, shadowOf(web).getLastEvaluatedJavascript());
            assertEquals("当前页面没有本地恢复草稿。", ShadowToast.getTextOfLatestToast());
        }
        WebView web = openConversation("https://chatgpt.com/c/late");
        localDraft(activity);
        WorkspaceState.Account account = workspace().current();
        // The clear lands after the capture was requested but before the page answers. The late
        // answer must not recreate the record.
        BrowserMemory.get(activity).recovery.clear(account.id, account.storageId);
        answer(web, "prompt-textarea", page(DRAFT));
        pump();
        assertFalse(new File(activity.getFilesDir(), "page-recovery/" + account.id + "/" + account.storageId + "/"
                + account.current().id + ".bin").exists());
    }
}
