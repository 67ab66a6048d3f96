/*
 * Checks asset-ledger and document-helper rules without the UI. A corrupt index is restored from a
 * valid backup while the bad file is kept aside, and records left processing read back as
 * interrupted. Removal works only from the trash, and long names are cut to a byte limit. It also
 * covers CSV delimiter detection, CSV and JSON conversion with their refusals and formula
 * prefixing, and page-selection parsing.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class LibraryRulesTest extends AppTest {
    @Test
    public void theLedgerRecoversItsIndexAndDeletesOnlyFromTheTrash() throws Exception {
        File files = context().getFilesDir();
        String account = WorkspaceState.id();
        AssetLedger ledger = new AssetLedger(files, account);
        String first = ledger.importCopy(new ByteArrayInputStream(new byte[] {1}), "a.txt", "text/plain", "import", null).getString("id");
        ledger.importCopy(new ByteArrayInputStream(new byte[] {2}), "b.txt", "text/plain", "import", null);
        File folder = new File(files, "assets/" + account);
        // After index.json is overwritten with invalid JSON, a new ledger must restore it from a
        // backup, keep the first record and set exactly one index.corrupt- file aside.
        Files.write(new File(folder, "index.json").toPath(), "{broken".getBytes(StandardCharsets.UTF_8));
        AssetLedger recovered = new AssetLedger(files, account);
        assertTrue(recovered.recoveryNotice.startsWith("资产索引已从有效备份恢复"));
        assertNotNull(recovered.get(first));
        assertEquals(1, folder.listFiles((dir, name) -> name.startsWith("index.corrupt-")).length);

        File index = new File(folder, "index.json");
        JSONObject state = new JSONObject(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        // A record left as processing, as after a crash mid-operation, must read back as
        // interrupted when the ledger is reopened.
        state.getJSONArray("records").getJSONObject(0).put("status", "processing");
        Files.write(index.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("interrupted", new AssetLedger(files, account).get(first).getString("status"));

        AssetLedger current = new AssetLedger(files, account);
        // Removing a record that is not in the trash fails; after trash(first, true) the removal
        // deletes the id.bin blob and get throws.
        assertThrows(IOException.class, () -> current.remove(first));
        current.trash(first, true);
        current.remove(first);
        assertFalse(new File(folder, first + ".bin").exists());
        assertThrows(IOException.class, () -> current.get(first));

        // A long name with no kept extension whose 180-byte cut ends on a space or a dot.
        String cut = current.importCopy(new ByteArrayInputStream(new byte[] {3}), "a".repeat(179) + " tail", "text/plain", "import", null).getString("id");
        // 179 b's, a dot and 30 x's make 210 bytes; the cut at 180 bytes leaves the b's plus a
        // dot, and that trailing dot is trimmed away.
        current.rename(cut, "b".repeat(179) + "." + "x".repeat(30));
        // A new ledger reads the name back, so the check covers the persisted value.
        assertEquals("b".repeat(179), new AssetLedger(files, account).get(cut).getString("name"));
    }

    private static String json(String csv, char delimiter) throws IOException {
        StringWriter out = new StringWriter();
        DocumentFormats.csvToJson(csv, delimiter, out);
        return out.toString();
    }

    private static String csv(String json) throws IOException {
        StringWriter out = new StringWriter();
        DocumentFormats.jsonToCsv(json, out);
        return out.toString();
    }

    @Test
    public void tablesAreReadWithTheirDelimiterAndCheckedBeforeConversion() throws Exception {
        // The separator that gives every line the same field count wins; a single column, or mixed
        // counts as in a;b over 1;2;3, falls back to a comma.
        assertEquals(';', DocumentFormats.delimiter("a;b;c\n1;2;3\n"));
        assertEquals('\t', DocumentFormats.delimiter("a\tb\n1\t2\n"));
        assertEquals('|', DocumentFormats.delimiter("a|b\n1|2\n"));
        assertEquals(',', DocumentFormats.delimiter("单列\n值\n"));
        assertEquals(',', DocumentFormats.delimiter("a;b\n1;2;3\n"));
        assertTrue(json("名称,数量\n苹果,3\n", ',').contains("\"数量\": \"3\""));
        assertThrows(IOException.class, () -> json("a,a\n1,2\n", ','));
        assertThrows(IOException.class, () -> json("a, \n1,2\n", ','));
        IOException row = assertThrows(IOException.class, () -> json("a,b\n1,2\n3\n", ','));
        assertEquals("CSV 第 3 行列数不一致", row.getMessage());
        // Cells starting with = or with a space and @ get a leading apostrophe on export, while -5
        // is written quoted and unprefixed.
        String formulas = csv("[{\"x\":\"=1+1\",\"y\":-5,\"z\":\" @cmd\"}]");
        assertTrue(formulas.contains("\"'=1+1\""));
        assertTrue(formulas.contains("\"-5\""));
        assertTrue(formulas.contains("\"' @cmd\""));
        // Nested objects, rows with differing keys, a top-level object and an empty array are all
        // refused.
        assertThrows(IOException.class, () -> csv("[{\"x\":{\"y\":1}}]"));
        assertThrows(IOException.class, () -> csv("[{\"x\":1},{\"y\":1}]"));
        assertThrows(IOException.class, () -> csv("{\"x\":1}"));
        assertThrows(IOException.class, () -> csv("[]"));
    }

    @Test
    public void pageSelectionsAreParsedInOrderAndBounded() throws Exception {
        // Ranges expand in the order written rather than sorted; a fullwidth comma is accepted and
        // null selects page 1.
        assertEquals(Arrays.asList(3, 4, 5, 1), PageSelection.parse("3-5,1"));
        assertEquals(Arrays.asList(1, 2), PageSelection.parse(" 1，2 "));
        assertEquals(Arrays.asList(1), PageSelection.parse(null));
        // Refused inputs: empty, zero, a trailing comma, a reversed range, 1-21 which is over the
        // bound, duplicates, letters, an overflowing number and a two-dash range.
        for (String bad : new String[] {"", "0", "1,", "5-3", "1-21", "1,1", "a", "99999999999", "1-2-3"})
            assertThrows(bad, IOException.class, () -> PageSelection.parse(bad));
    }
}
