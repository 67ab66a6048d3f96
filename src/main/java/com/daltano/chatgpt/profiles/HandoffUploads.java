/*
 * Exposes staged attachment files to a content provider through per-task grants. grant checks each
 * staged file against its recorded size and returns content URIs with authority package name plus
 * .handoff and path id/token/stageId. resolve accepts only URIs whose grant still exists, carries
 * the same token and whose live supplier returns true, and it rechecks the file size on every
 * read. All methods synchronize on the class to guard the static GRANTS map, and revoke drops a
 * task's grant so later resolves fail.
 */
package com.daltano.chatgpt.profiles;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class HandoffUploads {
    static final class FileInfo { final File file; final JSONObject metadata; FileInfo(File file, JSONObject metadata) { this.file = file; this.metadata = metadata; } }
    private static final class Grant { final String token; final Map<String, FileInfo> files; final BooleanSupplier live; Grant(String token, Map<String, FileInfo> files, BooleanSupplier live) { this.token = token; this.files = files; this.live = live; } }
    private static final Map<String, Grant> GRANTS = new HashMap<>();
    static synchronized Uri[] grant(Context context, JSONObject job, JSONObject payload, BooleanSupplier live) throws Exception {
        String id = job.getString("id"), token = payload.getString("uploadToken");
        WorkspaceState.profile(token);
        // A task is granted only once; a second call fails until revoke removes the earlier grant.
        if (GRANTS.containsKey(id)) throw new IOException("附件授权已经发出");
        Map<String, FileInfo> files = new HashMap<>();
        JSONArray array = job.getJSONArray("files");
        Uri[] uris = new Uri[array.length()];
        File staging = HandoffFiles.staging(context.getFilesDir(), id, false);
        for (int i = 0; i < array.length(); i++) {
            // Metadata is copied so later changes to the job do not alter the granted entry.
            JSONObject metadata = new JSONObject(array.getJSONObject(i).toString());
            String stageId = metadata.getString("stageId");
            WorkspaceState.profile(stageId);
            File file = HandoffFiles.regular(staging, stageId + ".bin", HandoffRequest.MAX_FILE);
            // A size mismatch aborts before GRANTS is updated, so a partial grant is never stored.
            if (file.length() != metadata.getLong("size")) throw new IOException("临时附件已改变");
            files.put(stageId, new FileInfo(file, metadata));
            uris[i] = new Uri.Builder().scheme("content").authority(context.getPackageName() + ".handoff")
                .appendPath(id).appendPath(token).appendPath(stageId).build();
        }
        GRANTS.put(id, new Grant(token, files, live)); return uris;
    }
    static synchronized FileInfo resolve(Context context, Uri uri) throws Exception {
        if (!"content".equals(uri.getScheme()) || !(context.getPackageName() + ".handoff").equals(uri.getAuthority())
            || uri.getQuery() != null || uri.getFragment() != null) throw new FileNotFoundException("附件地址无效");
        List<String> parts = uri.getPathSegments();
        if (parts.size() != 3) throw new FileNotFoundException("附件地址无效");
        // Every segment is validated by WorkspaceState.profile before any lookup.
        for (String part : parts) WorkspaceState.profile(part);
        Grant grant = GRANTS.get(parts.get(0));
        if (grant == null || !grant.token.equals(parts.get(1)) || !grant.live.getAsBoolean()) throw new FileNotFoundException("附件授权已撤销");
        FileInfo info = grant.files.get(parts.get(2));
        if (info == null) throw new FileNotFoundException("附件不属于此任务");
        // The staged file is located again and its size compared with the granted metadata, so a
        // file changed after granting is refused.
        File file = HandoffFiles.regular(HandoffFiles.staging(context.getFilesDir(), parts.get(0), false), parts.get(2) + ".bin", HandoffRequest.MAX_FILE);
        if (file.length() != info.metadata.getLong("size")) throw new FileNotFoundException("附件已改变");
        return info;
    }
    static synchronized void revoke(String id) { GRANTS.remove(id); }
}
