/*
 * Exercises the hand-off dialog in the asset library. A file in one account's library is handed to
 * GPT with another account as the target. The positive button is refused, and nothing is started,
 * until the cross-account box is ticked. After that, the job saved in the hand-off store names the
 * second account as its target. A second library opened without selecting a file shows the
 * empty-request refusal and starts nothing.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HandoffDialogTest extends AppTest {
    @Test
    public void crossAccountFilesNeedConfirmationAndEmptyRequestsAreRefused() throws Exception {
        MainActivity main = launch();
        // Tapping to the second account and back leaves the first account active, so source, read
        // below, belongs to the account that owns data.txt.
        addAccount(main, "个人账号", "工作");
        tap(main, "工作");
        tap(main, "个人账号");
        String source = workspace().activeAccount;
        new AssetLedger(main.getFilesDir(), source).importCopy(new ByteArrayInputStream("数据".getBytes(StandardCharsets.UTF_8)),
                "data.txt", "text/plain", "import", null);
        AssetWorkbenchActivity library = Robolectric.buildActivity(AssetWorkbenchActivity.class,
                new Intent(main, AssetWorkbenchActivity.class).putExtra("account", source)).setup().get();
        until("the library", () -> find(library, "data.txt") != null);

        tap(library, "data.txt");
        choose("交给 GPT");
        until("the task dialog", () -> find(library, "新建对话并发送") != null);
        // The choice made here has to name the account at index 1, as the check on the stored
        // job's targetAccountId shows.
        select(0, 1);
        CheckBox confirm = (CheckBox) find(library, "我确认将所选文件发送到另一个账号");
        assertNotNull(confirm);
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows(library, "请明确确认将这些文件交给另一个账号"));
        // A refused request must not start any activity; only the confirmed one does.
        assertNull(shadowOf(library).peekNextStartedActivity());
        confirm.setChecked(true);
        button(AlertDialog.BUTTON_POSITIVE);
        until("the prepared task", () -> shadowOf(library).peekNextStartedActivity() != null);
        Intent task = shadowOf(library).getNextStartedActivity();
        // The job id from the started intent's extra is looked up in the runtime's store to read
        // the target it recorded.
        assertEquals(workspace().accounts.get(1).id, HandoffRuntime.get(main).store.get(task.getStringExtra("handoffJob"))
                .getString("targetAccountId"));

        AssetWorkbenchActivity again = Robolectric.buildActivity(AssetWorkbenchActivity.class,
                new Intent(main, AssetWorkbenchActivity.class).putExtra("account", source)).setup().get();
        pump();
        // Here the hand-off action is tapped without selecting a file first, so the request has no
        // assets and nothing else to act on, and must be refused.
        tap(again, "交给 GPT");
        until("the empty task dialog", () -> find(again, "新建对话并发送") != null);
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows(again, "请选择 Skill 或填写处理要求"));
        assertNull(shadowOf(again).peekNextStartedActivity());
    }
}
