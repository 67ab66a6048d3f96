/*
 * Tests WorkspaceState limits and validation, and StateStore's file handling. This covers the
 * account and tab caps and the closed-tab history size. It also covers recovery of a corrupt file
 * from the backup and refusal to save a revoked storage space.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class WorkspaceRulesTest extends AppTest {
    @Test
    public void accountsTabsAndClosedTabsStayWithinTheirLimits() {
        WorkspaceState state = WorkspaceState.fresh();
        // fresh already holds one account, so starting at 1 reaches MAX_ACCOUNTS and one more
        // throws. A 41-character name is refused on its own.
        for (int index = 1; index < WorkspaceState.MAX_ACCOUNTS; index++) state.addAccount("账号" + index, "", WorkspaceState.COLORS[1]);
        assertThrows(IllegalStateException.class, () -> state.addAccount("多一个", "", WorkspaceState.COLORS[1]));
        assertThrows(IllegalArgumentException.class, () -> WorkspaceState.fresh().addAccount("名".repeat(41), "", WorkspaceState.COLORS[0]));
        WorkspaceState.Account account = state.current();
        while (account.tabs.size() < WorkspaceState.MAX_TABS) state.addTab(account);
        assertThrows(IllegalStateException.class, () -> state.addTab(account));
        String firstClosed = account.tabs.get(0).id;
        // After eleven closes only ten remain in closedTabs, and the oldest is the one dropped.
        for (int index = 0; index < 11; index++) state.closeTab(account, account.tabs.get(0).id);
        assertEquals(10, account.closedTabs.size());
        assertTrue(account.closedTabs.stream().noneMatch(tab -> tab.id.equals(firstClosed)));
        while (account.tabs.size() > 1) state.closeTab(account, account.tabs.get(0).id);
        // Closing the only tab still leaves one tab, and that tab is active.
        state.closeTab(account, account.tabs.get(0).id);
        assertEquals(1, account.tabs.size());
        assertEquals(account.tabs.get(0).id, account.activeTab);
        state.validate();
        // validate rejects a tab address outside the chat site.
        account.tabs.get(0).url = "https://example.org/";
        assertThrows(IllegalArgumentException.class, state::validate);
    }

    @Test
    public void aCorruptWorkspaceIsRestoredFromTheBackupAndKeptAside() throws Exception {
        File folder = context().getFilesDir();
        StateStore store = new StateStore(folder);
        WorkspaceState first = store.load();
        WorkspaceState second = first.copy();
        second.addTab(second.current());
        store.save(second);
        // The main file is overwritten with truncated JSON. load then gives a one-tab state rather
        // than the two-tab one just saved, and keeps the damaged bytes in a single
        // workspace.corrupt- file. A second load gives the same state.
        Files.write(new File(folder, "workspace.json").toPath(), "{\"schema\":".getBytes(StandardCharsets.UTF_8));
        WorkspaceState restored = store.load();
        assertEquals(1, restored.current().tabs.size());
        File[] kept = folder.listFiles((dir, name) -> name.startsWith("workspace.corrupt-"));
        assertEquals(1, kept.length);
        assertEquals("{\"schema\":", new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8));
        assertEquals(1, store.load().current().tabs.size());
    }

    @Test
    public void revokedSpacesAreClearedOnLoadAndCannotBeSavedAgain() throws Exception {
        StateStore store = new StateStore(context().getFilesDir());
        WorkspaceState state = store.load();
        String revoked = state.current().storageId;
        store.revoke(revoked);
        // Saving a state that still uses the revoked space fails with a message that revoked
        // spaces cannot be enabled again.
        IOException refused = assertThrows(IOException.class, () -> store.save(state));
        assertEquals("已撤销的空间不可重新启用", refused.getMessage());
        // On load the revoked id is replaced by a new one and queued in pendingDeletes, after
        // which saving succeeds.
        WorkspaceState loaded = store.load();
        assertNotEquals(revoked, loaded.current().storageId);
        assertTrue(loaded.pendingDeletes.contains(revoked));
        store.save(loaded);
    }
}
