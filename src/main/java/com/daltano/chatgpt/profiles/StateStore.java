/*
 * Persists the workspace state as JSON in workspace.json, keeps the last parseable previous copy
 * in workspace.backup.json, and lists revoked profile ids in revoked-profiles.json. load falls
 * back to the backup when the main file is missing or cannot be parsed. Every loaded state passes
 * through protect, which strips revoked accounts and validates. save refuses states that still
 * hold a revoked account, and it copies the current file to the backup before writing. Every write
 * goes through AtomicFile's start, finish and fail sequence.
 */
package com.daltano.chatgpt.profiles;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

final class StateStore {
    private final AtomicFile file; private final File backup; private final AtomicFile revoked;
    StateStore(File dir) { file = new AtomicFile(new File(dir, "workspace.json")); backup = new File(dir, "workspace.backup.json"); revoked = new AtomicFile(new File(dir, "revoked-profiles.json")); }
    WorkspaceState load() throws Exception {
        // A file counts as present when either it or the ".bak" sibling that AtomicFile can leave
        // after an interrupted write exists. On a first run with no backup, the fresh state is
        // saved at once so the next load takes the normal path.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile()+".bak").exists()) { if (backupExists()) return protect(readBackup()); WorkspaceState s=WorkspaceState.fresh(); save(s); return s; }
        byte[] data = file.readFully();
        try { return protect(WorkspaceState.parse(new String(data, StandardCharsets.UTF_8))); }
        catch (Exception error) { if (!backupExists()) throw new IOException("账号记录损坏，已停止启动以保护登录空间。请保留应用数据并反馈。", error); WorkspaceState restored=protect(readBackup()); Files.write(new File(file.getBaseFile().getParent(), "workspace.corrupt-"+System.currentTimeMillis()+".json").toPath(), data); write(file, restored.json().toString().getBytes(StandardCharsets.UTF_8)); return restored; }
    }
    private boolean backupExists() { return backup.exists() || new File(backup+".bak").exists(); }
    private WorkspaceState readBackup() throws Exception { return WorkspaceState.parse(new String(new AtomicFile(backup).readFully(), StandardCharsets.UTF_8)); }
    /**
     * The result of WorkspaceState.profile is discarded, so it acts only as a check on each stored
     * id; any exception it throws aborts the read. The LinkedHashSet keeps first-seen order and
     * drops duplicates, and the set is empty when no file exists.
     */
    private Set<String> revokedIds() throws Exception { Set<String> ids=new LinkedHashSet<>(); if (revoked.getBaseFile().exists()||new File(revoked.getBaseFile()+".bak").exists()) { JSONArray a=new JSONArray(new String(revoked.readFully(), StandardCharsets.UTF_8)); for (int i=0;i<a.length();i++) { String id=a.getString(i); WorkspaceState.profile(id); ids.add(id); } } return ids; }
    /**
     * Read, add, rewrite: revoking an id that is already listed rewrites the same list unchanged.
     */
    void revoke(String id) throws Exception { WorkspaceState.profile(id); Set<String> ids=revokedIds(); ids.add(id); JSONArray a=new JSONArray(); for (String value:ids) a.put(value); write(revoked, a.toString().getBytes(StandardCharsets.UTF_8)); }
    /**
     * Mutates and returns the same state object. Each revoked id clears its matching accounts and
     * enters pendingDeletes at most once. validate runs after the clearing, so it judges the
     * stripped state.
     */
    private WorkspaceState protect(WorkspaceState state) throws Exception { for (String id:revokedIds()) { for (WorkspaceState.Account account:state.accounts) if (account.storageId.equals(id)) state.clearAccount(account); if (!state.pendingDeletes.contains(id)) state.pendingDeletes.add(id); } state.validate(); return state; }
    /**
     * The current file is parsed before it is copied to the backup. If it is unreadable, save
     * throws before either file is touched, so the backup only ever receives bytes that parsed.
     */
    void save(WorkspaceState state) throws Exception { Set<String> ids=revokedIds(); for (WorkspaceState.Account account:state.accounts) if (ids.contains(account.storageId)) throw new IOException("已撤销的空间不可重新启用"); byte[] next = state.json().toString().getBytes(StandardCharsets.UTF_8); if (file.getBaseFile().exists()) { byte[] previous=file.readFully(); WorkspaceState.parse(new String(previous, StandardCharsets.UTF_8)); write(new AtomicFile(backup), previous); } write(file,next); }
    /**
     * On any failure, failWrite discards the partial output and the error is rethrown, so the
     * target keeps its previous contents.
     */
    private static void write(AtomicFile target, byte[] data) throws IOException { FileOutputStream output=target.startWrite(); try { output.write(data); target.finishWrite(output); } catch (Exception error) { target.failWrite(output); throw error; } }
}
