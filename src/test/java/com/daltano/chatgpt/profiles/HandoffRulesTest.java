package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class HandoffRulesTest extends AppTest {
    private static JSONObject request(String source, String target, JSONArray assets) throws Exception {
        return new JSONObject().put("requestId", WorkspaceState.id()).put("sourceAccountId", source)
                .put("sourceStorageId", WorkspaceState.id()).put("targetAccountId", target)
                .put("targetStorageId", WorkspaceState.id()).put("assetIds", assets)
                .put("crossAccountConfirmed", false).put("skillId", "").put("instructions", "总结")
                .put("language", "简体中文");
    }

    private static void refused(JSONObject request) {
        assertThrows(IOException.class, () -> HandoffRequest.normalize(request));
    }

    @Test
    public void requestsAreNormalizedOrRefused() throws Exception {
        String account = WorkspaceState.id(), other = WorkspaceState.id(), asset = WorkspaceState.id();
        JSONObject good = request(account, account, new JSONArray().put(asset)).put("extra", "dropped");
        assertEquals(HandoffRequest.fingerprint(good), HandoffRequest.fingerprint(new JSONObject(good.toString()).put("extra", "other")));
        assertEquals(false, HandoffRequest.normalize(good).has("extra"));
        refused(request(account, other, new JSONArray().put(asset)));
        HandoffRequest.normalize(request(account, other, new JSONArray()));
        HandoffRequest.normalize(request(account, other, new JSONArray().put(asset)).put("crossAccountConfirmed", true));
        refused(request(account, account, new JSONArray().put(asset).put(asset)));
        JSONArray many = new JSONArray();
        for (int index = 0; index < 21; index++) many.put(WorkspaceState.id());
        refused(request(account, account, many));
        refused(request(account, account, new JSONArray().put(7)));
        refused(request(account, account, new JSONArray()).put("skillId", "skill-1"));
        refused(request(account, account, new JSONArray()).put("instructions", " "));
        HandoffRequest.normalize(request(account, account, new JSONArray()).put("instructions", "").put("skillId", "skill-042"));
        refused(request(account, account, new JSONArray()).put("language", ""));
        refused(request(account, account, new JSONArray()).put("instructions", "a\u0007b"));
        refused(request(account, account, new JSONArray()).put("crossAccountConfirmed", "true"));
        assertThrows(IllegalArgumentException.class, () -> HandoffRequest.normalize(request("x", account, new JSONArray())));
    }

    @Test
    public void snapshotsUploadCodeAsTextAndSeparateCollidingNames() throws Exception {
        launch();
        AssetLedger ledger = new AssetLedger(context().getFilesDir(), workspace().activeAccount);
        String[][] files = {{"page.html", "text/html"}, {"app.js", "text/javascript"}, {"a?.txt", "text/plain"},
                {"a_.txt", "text/plain"}, {"photo.png", "image/png"}};
        JSONArray ids = new JSONArray();
        for (String[] file : files)
            ids.put(ledger.importCopy(new ByteArrayInputStream(new byte[] {1}), file[0], file[1], "import", null).getString("id"));
        JSONArray snapshot = HandoffFiles.snapshot(ledger, ids);
        assertEquals("page.html.txt", snapshot.getJSONObject(0).getString("uploadName"));
        assertEquals("text/plain", snapshot.getJSONObject(0).getString("uploadMime"));
        assertEquals("app.js.txt", snapshot.getJSONObject(1).getString("uploadName"));
        assertEquals("a_.txt", snapshot.getJSONObject(2).getString("uploadName"));
        assertEquals("4-a_.txt", snapshot.getJSONObject(3).getString("uploadName"));
        assertEquals("image/png", snapshot.getJSONObject(4).getString("uploadMime"));
        ledger.trash(ids.getString(4), true);
        assertThrows(IOException.class, () -> HandoffFiles.snapshot(ledger, ids));
    }

    @Test
    public void jobsMoveOnlyForwardAndAreSentAtMostOnce() throws Exception {
        HandoffStore store = new HandoffStore(context().getFilesDir(), DevicePayloadKeys.cipher(context()));
        String account = WorkspaceState.id();
        JSONObject request = request(account, account, new JSONArray());
        String id = request.getString("requestId");
        store.create(request, new JSONArray(), "源", "目标", "自定义任务", "请总结");
        assertEquals("preparing", store.create(request, new JSONArray(), "源", "目标", "自定义任务", "请总结").getString("status"));
        assertThrows(IOException.class, () -> store.create(new JSONObject(request.toString()).put("instructions", "改了"),
                new JSONArray(), "源", "目标", "自定义任务", "请总结"));
        assertThrows(IOException.class, () -> store.transition(id, "submitted", "跳过"));
        store.transition(id, "ready", "就绪");
        String token = store.payload(id).getString("launchToken");
        assertThrows(IOException.class, () -> store.claim(id, WorkspaceState.id()));
        store.claim(id, token);
        assertThrows(IOException.class, () -> store.claim(id, token));
        store.bindTab(id, WorkspaceState.id());
        store.transition(id, "drafting", "输入");
        assertThrows(IOException.class, () -> store.transition(id, "sending", "发送"));
        store.beginSend(id);
        assertThrows(IOException.class, () -> store.beginSend(id));
        store.failure(id, "取消", true);
        assertEquals("uncertain", store.get(id).getString("status"));

        JSONObject other = request(account, account, new JSONArray());
        String stopped = other.getString("requestId");
        store.create(other, new JSONArray(), "源", "目标", "自定义任务", "另一个");
        store.transition(stopped, "ready", "就绪");
        assertEquals(java.util.Collections.singletonList(stopped), store.recover());
        assertEquals("interrupted", store.get(stopped).getString("status"));
        assertEquals("uncertain", store.get(id).getString("status"));
    }

    @Test
    public void sealedPayloadsOpenOnlyForTheirOwnProfileAndDomain() throws Exception {
        EncryptedPayloads tasks = DevicePayloadKeys.cipher(context());
        String profile = WorkspaceState.id();
        byte[] sealed = tasks.seal(profile, "机密内容");
        assertEquals("机密内容", tasks.open(profile, sealed));
        assertThrows(GeneralSecurityException.class, () -> tasks.open(WorkspaceState.id(), sealed));
        assertThrows(GeneralSecurityException.class, () -> DevicePayloadKeys.recoveryCipher(context()).open(profile, sealed));
        EncryptedPayloads sameKeyOtherDomain = new EncryptedPayloads(() -> {
            java.security.KeyStore keys = java.security.KeyStore.getInstance("AndroidKeyStore");
            keys.load(null);
            return (javax.crypto.SecretKey) keys.getKey(context().getPackageName() + ".handoff-payloads-v1", null);
        }, "other-v1/");
        assertThrows(GeneralSecurityException.class, () -> sameKeyOtherDomain.open(profile, sealed));
    }
}
