/*
 * Walks the tab strip through opening, searching across accounts, pinning, renaming, moving,
 * closing with undo, and reopening from recently closed. The workspace model is checked after each
 * step. The screen is fixed at 360 by 900 dp.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@Config(qualifiers = "w360dp-h900dp")
public class TabsTest extends AppTest {
    /**
     * Delivers a page title through the current tab's WebChromeClient, as a loaded page would.
     */
    private void title(String title) {
        shadowOf(currentWeb()).getWebChromeClient().onReceivedTitle(currentWeb(), title);
        pump();
    }

    /**
     * Climbs from the view showing the text to the nearest ancestor that accepts long clicks.
     */
    private void longPress(MainActivity activity, String text) {
        android.view.View view = find(activity, text);
        while (!view.isLongClickable()) view = (android.view.View) view.getParent();
        view.performLongClick();
        pump();
    }

    @Test
    public void tabsAreOpenedFoundManagedClosedAndBroughtBack() throws Exception {
        MainActivity activity = launch();
        title("第一页");
        tapDescribed(activity, "更多功能");
        tap(activity, "新建标签页");
        assertNotNull(find(activity, "标签 2"));
        title("第二页");

        addAccount(activity, "个人账号", "工作");
        title("工作页");
        tap(activity, "工作");
        tap(activity, "个人账号");

        tap(activity, "标签 2");
        assertNotNull(find(activity, "第一页"));
        // In the current account scope a search for the other account hides its tab. In the
        // all-accounts scope that tab shows and non-matching tabs are hidden.
        type(activity, "搜索标签页或账号", "工作");
        assertNull(find(activity, "工作页"));
        tap(activity, "全部账号");
        assertNotNull(find(activity, "工作页"));
        assertNull(find(activity, "第一页"));
        type(activity, "搜索标签页或账号", "");
        tap(activity, "当前账号");

        longPress(activity, "第一页");
        tap(activity, "固定标签页");
        assertTrue(workspace().current().tabs.get(0).pinned);
        longPress(activity, "第二页");
        tap(activity, "重命名");
        dialogField().setText("草稿页");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("草稿页", workspace().current().tabs.get(1).title);
        longPress(activity, "草稿页");
        // Moving the renamed second tab forward puts it at index 0.
        tap(activity, "向前移动");
        assertEquals("草稿页", workspace().current().tabs.get(0).title);
        tap(activity, "第一页");
        assertEquals("第一页", workspace().current().current().title);

        tap(activity, "标签 2");
        tapDescribed(activity, "关闭标签页：草稿页");
        // Closing leaves one tab and undo brings back two. After a second close, picking the tab
        // from recently closed makes it current again.
        assertEquals(1, workspace().current().tabs.size());
        tap(activity, "撤销");
        assertEquals(2, workspace().current().tabs.size());
        tap(activity, "标签 2");
        tapDescribed(activity, "关闭标签页：草稿页");
        tap(activity, "最近关闭");
        tap(activity, "草稿页");
        assertEquals("草稿页", workspace().current().current().title);

        longPress(activity, "标签 2");
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Closing is the fourth entry of the long-press menu.
        assertEquals("关闭标签页", items.getAdapter().getItem(3));
    }
}
