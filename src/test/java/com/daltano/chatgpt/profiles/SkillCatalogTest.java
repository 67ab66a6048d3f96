/*
 * Checks the bundled skill catalog. The workbench opened from the main menu lists 120 skills,
 * filters them by search text, and hands a chosen skill to a new chat task through HandoffRuntime.
 * Altered copies of the shipped skills.json, paired with the shipped manifest, must each make
 * SkillCatalog throw an IOException.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SkillCatalogTest extends AppTest {
    @Test
    public void catalogListsSearchesAndHandsASkillToATask() throws Exception {
        MainActivity main = launch();
        tapDescribed(main, "更多功能");
        tap(main, "能力库");
        Intent opened = shadowOf(main).getNextStartedActivity();
        AssetWorkbenchActivity skills = Robolectric.buildActivity(AssetWorkbenchActivity.class, opened).setup().get();
        // Searching for the word for contract narrows the count from 120 to 10.
        until("the catalog", () -> shows(skills, "120 个 Skill"));
        type(skills, "搜索 Skill 名称、分类或任务", "合同");
        assertTrue(shows(skills, "10 个 Skill"));
        tap(skills, "合同版本比对");
        assertTrue(shows(skills, "比较附件中两版合同"));
        // The neutral button opens the task dialog, whose second spinner must already hold the
        // chosen skill.
        button(AlertDialog.BUTTON_NEUTRAL);
        until("the task dialog", () -> find(skills, "交给 GPT") != null && ShadowDialog.getLatestDialog().isShowing()
                && find(skills, "新建对话并发送") != null);
        List<android.view.View> spinners = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Spinner.class, spinners);
        assertEquals("合同版本比对", ((Spinner) spinners.get(1)).getSelectedItem());

        button(AlertDialog.BUTTON_POSITIVE);
        until("the prepared task", () -> shadowOf(skills).peekNextStartedActivity() != null);
        Intent task = shadowOf(skills).getNextStartedActivity();
        // The started intent carries only a handoff job id. The prompt is read back from the
        // runtime store and must hold the skill's instruction and a task line naming it.
        String prompt = HandoffRuntime.get(skills).store.payload(task.getStringExtra("handoffJob")).getString("prompt");
        assertTrue(prompt.contains("比较附件中两版合同，列出实质性改动及其对我方的影响。"));
        assertTrue(prompt.contains("任务：合同版本比对"));
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream input = context().getAssets().open("capabilities/" + name)) { return input.readAllBytes(); }
    }

    /**
     * With fixDigest, the manifest's SHA-256 entry for skills.json is recomputed as lowercase hex.
     * The catalog's own content rules, rather than the digest, must then reject the change.
     */
    private static void refused(byte[] skills, boolean fixDigest) throws Exception {
        JSONObject manifest = new JSONObject(new String(read("manifest.json"), StandardCharsets.UTF_8));
        if (fixDigest) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(skills)) hex.append(String.format("%02x", b & 0xff));
            manifest.getJSONObject("files").put("skills.json", hex.toString());
        }
        try {
            new SkillCatalog(new ByteArrayInputStream(manifest.toString().getBytes(StandardCharsets.UTF_8)),
                    new ByteArrayInputStream(skills));
            fail("a damaged catalog was accepted");
        } catch (IOException expected) { }
    }

    @Test
    public void damagedCatalogsAreRefused() throws Exception {
        byte[] shipped = read("skills.json");
        assertEquals(120, new SkillCatalog(context().getAssets().open("capabilities/manifest.json"),
                new ByteArrayInputStream(shipped)).list().size());
        byte[] changed = shipped.clone();
        // One byte near the end is overwritten without updating the digest, so the hash check must
        // refuse it.
        changed[changed.length - 3] = ' ';
        refused(changed, false);
        JSONObject fewer = new JSONObject(new String(shipped, StandardCharsets.UTF_8));
        // Removing the last of the 120 skills shows the count is checked even with a matching
        // digest. Copying the first id onto the second shows ids must be unique.
        fewer.getJSONArray("skills").remove(119);
        refused(fewer.toString().getBytes(StandardCharsets.UTF_8), true);
        JSONObject duplicate = new JSONObject(new String(shipped, StandardCharsets.UTF_8));
        JSONArray items = duplicate.getJSONArray("skills");
        items.getJSONObject(1).put("id", items.getJSONObject(0).getString("id"));
        refused(duplicate.toString().getBytes(StandardCharsets.UTF_8), true);
    }
}
