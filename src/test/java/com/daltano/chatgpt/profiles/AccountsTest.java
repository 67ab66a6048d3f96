/*
 * Drives the account list through its whole life from the main screen: adding (with an empty name
 * refused first), renaming with an email note, moving, clearing login data, removing, and a
 * restart. Each step checks the saved WorkspaceState and not only the screen, since workspace()
 * rereads it from disk.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import androidx.webkit.ProfileStore;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTest {
    /**
     * Opens the account management list from the control described as 更多功能 and picks one of its
     * rows by exact text.
     */
    private void manage(MainActivity activity, String choice) {
        tapDescribed(activity, "更多功能");
        tap(activity, "账号管理");
        choose(choice);
    }

    @Test
    public void accountsAreAddedEditedMovedClearedAndRemoved() throws Exception {
        MainActivity activity = launch();
        String first = workspace().activeAccount;
        tap(activity, "个人账号");
        tap(activity, "添加账号");
        // Confirming with an empty name must leave the dialog open and put an error on the name
        // field.
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("请填写名称", String.valueOf(input(activity, "账号名称").getError()));
        type(activity, "账号名称", "工作");
        button(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(find(activity, "工作"));
        WorkspaceState state = workspace();
        assertEquals(2, state.accounts.size());
        assertEquals("工作", state.current().name);

        manage(activity, "编辑名称与邮箱备注");
        type(activity, "账号名称", "客户项目");
        type(activity, "邮箱备注（可选）", "team@example.org");
        button(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(find(activity, "客户项目"));
        manage(activity, "向前移动账号");
        assertEquals("客户项目", workspace().accounts.get(0).name);
        manage(activity, "向后移动账号");
        assertEquals("客户项目", workspace().accounts.get(1).name);

        // Clearing login data gives the current account a new storageId and queues the old one in
        // pendingDeletes instead of deleting it at once.
        String oldStorage = workspace().current().storageId;
        manage(activity, "清除本机登录数据");
        button(AlertDialog.BUTTON_POSITIVE);
        state = workspace();
        assertNotEquals(oldStorage, state.current().storageId);
        assertTrue(state.pendingDeletes.contains(oldStorage));

        AssetLedger ledger = new AssetLedger(activity.getFilesDir(), state.activeAccount);
        String asset = ledger.importCopy(new ByteArrayInputStream(new byte[] {1, 2, 3}), "a.bin",
                "application/octet-stream", "import", null).getString("id");
        // An asset left in this account's ledger blocks removal; the assertion message is the
        // toast text, so a failure shows what was said.
        manage(activity, "移除账号");
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("此账号还有资产"));
        assertEquals(2, workspace().accounts.size());
        // The asset is trashed and then removed, which empties the ledger so the next removal goes
        // through.
        ledger.trash(asset, true);
        ledger.remove(asset);
        manage(activity, "移除账号");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, workspace().accounts.size());
        assertNotNull(find(activity, "个人账号"));

        // The next start deletes the profile that the clear queued.
        activity.finish();
        // Destroying the controller and resetting the singletons mimics a new process, so launch()
        // starts the app cold.
        controller.pause().stop().destroy();
        freshProcess();
        launch();
        assertFalse(ProfileStore.getInstance().getAllProfileNames().contains(WorkspaceState.profile(oldStorage)));
        // With the added account gone, the one left is the account that was active before any
        // change.
        assertEquals(first, workspace().accounts.get(0).id);
    }
}
