/*
 * Loads a fixed catalog of skills from a manifest and a skills JSON file, and builds prompt text
 * from one skill. The constructor checks the manifest's fixed fields and compares the SHA-256
 * digest of the skills bytes with the value in the manifest. It then requires exactly 120 skills
 * with unique ids, non-blank name and instructions, and at least one step and one check each.
 * Skills marked `internetPriority` are placed first.
 */
package com.daltano.chatgpt.profiles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SkillCatalog {
    private final List<JSONObject> skills = new ArrayList<>();
    SkillCatalog(InputStream manifestStream, InputStream skillsStream) throws Exception {
        final byte[] manifestBytes;
        final byte[] skillBytes;
        // Both streams are closed even if reading either one fails.
        try (InputStream manifest = manifestStream; InputStream skillsInput = skillsStream) {
            manifestBytes = read(manifest);
            skillBytes = read(skillsInput);
        }
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        // Every field must match exactly: schema 2, source "project", 120 skills, no agents, and a
        // single listed file named "skills.json".
        if (manifest.getInt("schema") != 2 || !"project".equals(manifest.getString("source")) ||
                manifest.getInt("skillCount") != 120 || manifest.getInt("agentCount") != 0 ||
                manifest.getJSONArray("agents").length() != 0 ||
                manifest.getJSONObject("files").length() != 1 ||
                !"skills.json".equals(manifest.getString("skillsFile"))) {
            throw new IOException("能力目录无效");
        }
        StringBuilder digest = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(skillBytes)) {
            // Masking with 0xff stops sign extension, so byte -1 prints as "ff". The result is
            // lowercase hex.
            digest.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        if (!digest.toString().equals(manifest.getJSONObject("files").getString("skills.json"))) {
            throw new IOException("能力文件摘要不一致");
        }
        JSONObject value = new JSONObject(new String(skillBytes, StandardCharsets.UTF_8));
        JSONArray items = value.getJSONArray("skills");
        Set<String> ids = new HashSet<>();
        if (value.getInt("schema") != 1 || items.length() != 120) {
            throw new IOException("Skill 数量或版本无效");
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // `Set.add` returns false for an id already seen, so a duplicate id fails here.
            if (!ids.add(item.getString("id")) || item.getString("name").trim().isEmpty() ||
                    item.getString("instructions").trim().isEmpty() ||
                    item.getJSONArray("steps").length() < 1 ||
                    item.getJSONArray("checks").length() < 1) {
                throw new IOException("Skill 定义无效");
            }
            skills.add(item);
        }
        // `ArrayList.sort` is stable, so skills keep their file order within each group. Comparing
        // right to left puts true before false.
        skills.sort((left, right) -> Boolean.compare(
                right.optBoolean("internetPriority"), left.optBoolean("internetPriority")));
    }
    /**
     * A null stream means the file is missing. The size is checked before each write, so up to 6
     * MiB in total is accepted.
     */
    private static byte[] read(InputStream input) throws Exception {
        if (input == null) throw new IOException("能力文件缺失");
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32 * 1024];
            for (int count; (count = input.read(buffer)) != -1; ) {
                if (output.size() + count > 6 * 1024 * 1024) {
                    throw new IOException("能力文件过大");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
    /**
     * Returns a new list, so callers cannot reorder the catalog. The `JSONObject` items themselves
     * are shared.
     */
    List<JSONObject> list() { return new ArrayList<>(skills); }
    /**
     * Sections are added in fixed order. Steps are numbered from 1. Parameters and examples are
     * pretty-printed with an indent of 2. The constructor never checks inputs, parameters,
     * outputSections or examples, so a missing array there throws here instead.
     */
    static String prompt(JSONObject skill) throws Exception {
        StringBuilder out = new StringBuilder()
                .append("任务：").append(skill.getString("name")).append("\n\n")
                .append(skill.getString("instructions")).append("\n\n输入材料：\n");
        JSONArray inputs = skill.getJSONArray("inputs");
        for (int i = 0; i < inputs.length(); i++) out.append("- ").append(inputs.get(i)).append('\n');
        out.append("\n参数：\n").append(skill.getJSONArray("parameters").toString(2)).append("\n\n处理步骤：\n");
        JSONArray steps = skill.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) out.append(i + 1).append(". ").append(steps.getString(i)).append('\n');
        out.append("\n输出结构：\n");
        JSONArray sections = skill.getJSONArray("outputSections");
        for (int i = 0; i < sections.length(); i++) out.append("- ").append(sections.getString(i)).append('\n');
        out.append("\n质量检查：\n");
        JSONArray checks = skill.getJSONArray("checks");
        for (int i = 0; i < checks.length(); i++) out.append("- ").append(checks.getString(i)).append('\n');
        out.append("\n示例：\n").append(skill.getJSONArray("examples").toString(2));
        return out.toString();
    }
}
