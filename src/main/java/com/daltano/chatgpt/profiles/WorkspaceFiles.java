/*
 * Loads the saved workspace state from a directory by checking a fixed list of candidate files and
 * returning the first one that WorkspaceState.parse accepts. contains reuses that load to test
 * whether an account id is present.
 */
package com.daltano.chatgpt.profiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class WorkspaceFiles {
    // Tries the main file first, then each backup in turn; the last read error is kept as the cause.
    static WorkspaceState read(File directory) throws Exception {
        // Canonicalising happens outside the try, so an IOException from it leaves read directly
        // instead of moving on to the next name.
        File root = directory.getCanonicalFile();
        String[] names = {"workspace.json", "workspace.json.bak", "workspace.backup.json", "workspace.backup.json.bak"};
        Exception last = null;
        for (String name : names) {
            File file = new File(root, name);
            try {
                // Symlinks, missing or non-regular files, and files over 4 MiB are skipped without
                // recording an error. If every name is skipped this way, the IOException has a
                // null cause.
                if (!Files.isSymbolicLink(file.toPath()) && file.isFile() && file.length() <= 4194304L) {
                    // A JSON, schema or validation failure here is caught, so a corrupt main file
                    // falls back to the next backup.
                    return WorkspaceState.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                last = e;
            }
        }
        throw new IOException("账号记录暂不可读，请返回网页重试", last);
    }

    /**
     * Every failure gives false, whether the directory is unreadable or the id is absent, so the
     * caller cannot tell these cases apart.
     */
    static boolean contains(File directory, String accountId) {
        try {
            read(directory).find(accountId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
