/*
 * Validates an incoming handoff request and rebuilds it into a new JSONObject that holds only the
 * known fields. Strings must be real JSON strings within a length limit and free of most control
 * characters. Identifiers and asset ids are also passed to WorkspaceState.profile. fingerprint
 * hashes this normalized form, so extra or unknown keys in the source do not change it. accounts
 * then compares the requested storage ids with the accounts currently held in the workspace state.
 */
package com.daltano.chatgpt.profiles;

import java.io.File;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HandoffRequest {
    /**
     * 100 MiB is 104,857,600 bytes; MAX_TOTAL is 209,715,200 bytes.
     */
    static final long MAX_FILE = 100L * 1024L * 1024L;
    static final long MAX_TOTAL = 200L * 1024L * 1024L;

    static String string(JSONObject source, String key, int maximum, boolean required) throws Exception {
        // org.json's get throws on a missing key, so even optional fields must be present.
        Object raw = source.get(key);
        if (!(raw instanceof String)) {
            // Only actual strings are accepted; other types are not coerced.
            throw new IOException("任务文本参数无效");
        }
        String value = (String) raw;
        // The length is counted in UTF-16 units. The pattern rejects all C0 controls except tab,
        // LF and CR, plus DEL. For required fields, whitespace-only values count as empty.
        if (value.length() > maximum
            || (required && value.trim().isEmpty())
            || value.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*")) {
            throw new IOException("任务文本为空、过长或含控制字符");
        }
        // With REPORT set, an unpaired surrogate makes encode throw a CharacterCodingException,
        // which is an IOException.
        StandardCharsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(value));
        return value;
    }

    static JSONObject normalize(JSONObject source) throws Exception {
        JSONObject result = new JSONObject();
        for (String key : new String[] {
            "requestId", "sourceAccountId", "targetAccountId", "sourceStorageId", "targetStorageId"
        }) {
            String value = string(source, key, 36, true);
            WorkspaceState.profile(value);
            result.put(key, value);
        }
        Object rawAssets = source.get("assetIds");
        if (!(rawAssets instanceof JSONArray)) throw new IOException("附件列表无效");
        JSONArray assets = (JSONArray) rawAssets;
        JSONArray unique = new JSONArray();
        Set<String> seen = new HashSet<>();
        if (assets.length() > 20) throw new IOException("一次最多选择 20 个附件");
        for (int index = 0; index < assets.length(); index++) {
            Object rawAsset = assets.get(index);
            if (!(rawAsset instanceof String)) throw new IOException("附件标识无效");
            String asset = (String) rawAsset;
            WorkspaceState.profile(asset);
            // Duplicates are rejected rather than merged, and the order of the ids is kept.
            if (!seen.add(asset)) throw new IOException("附件不能重复");
            unique.put(asset);
        }
        result.put("assetIds", unique);
        Object rawConfirmation = source.get("crossAccountConfirmed");
        // The value must be a real JSON boolean; a string such as "true" is rejected.
        if (!(rawConfirmation instanceof Boolean)) throw new IOException("跨账号确认无效");
        boolean confirmation = source.getBoolean("crossAccountConfirmed");
        // Confirmation is needed only when accounts differ and at least one asset is sent;
        // same-account or empty requests pass with false.
        if (!result.getString("sourceAccountId").equals(result.getString("targetAccountId"))
            && assets.length() > 0 && !confirmation) {
            throw new IOException("请明确确认将这些文件交给另一个账号");
        }
        result.put("crossAccountConfirmed", confirmation);
        String skillId = source.has("skillId") ? string(source, "skillId", 32, false) : "";
        // An absent or empty skillId is stored as ""; otherwise it must be exactly "skill-"
        // followed by three digits, e.g. "skill-007".
        if (!skillId.isEmpty() && !skillId.matches("skill-[0-9]{3}")) {
            throw new IOException("Skill 标识无效");
        }
        result.put("skillId", skillId);
        String instructions = string(source, "instructions", 12_000, false);
        String language = string(source, "language", 80, true);
        // The instructions key must exist, but its value may be blank when a skill is chosen.
        if (skillId.isEmpty() && instructions.trim().isEmpty()) {
            throw new IOException("请选择 Skill 或填写处理要求");
        }
        result.put("instructions", instructions);
        result.put("language", language);
        return result;
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters.
     */
    static String hash(byte[] bytes) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    static String fingerprint(JSONObject source) throws Exception {
        return hash(normalize(source).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Rejects the task when either account's current storageId differs from the one recorded in
     * the request.
     */
    static void accounts(File workspace, JSONObject normalized) throws Exception {
        WorkspaceState state = WorkspaceFiles.read(workspace);
        WorkspaceState.Account source = state.find(normalized.getString("sourceAccountId"));
        WorkspaceState.Account target = state.find(normalized.getString("targetAccountId"));
        if (!source.storageId.equals(normalized.getString("sourceStorageId"))
            || !target.storageId.equals(normalized.getString("targetStorageId"))) {
            throw new IOException("账号登录空间已改变，请重新确认任务");
        }
    }
}
