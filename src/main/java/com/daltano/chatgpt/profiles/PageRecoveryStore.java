/*
 * Keeps one encrypted recovery record per tab at page-recovery/accountId/storageId/tabId.bin,
 * together with a .bak of the previous contents and a .new temporary file used for atomic
 * replacement. Every operation runs under one static lock that all instances share. A static
 * generation counter for each account and storage lets clear cancel saves that were begun with an
 * older generation. A fingerprint map in each instance skips writes whose content equals what was
 * last loaded or saved, ignoring capturedAt. load falls back to the .bak copy when the main file
 * fails to decode, and save backs up the current file only after it decodes.
 */
package com.daltano.chatgpt.profiles;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class PageRecoveryStore {
	private static final Object LOCK = new Object();
	/**
	 * The generation is 0 when a key is absent, and only clear increments it, so a save that read
	 * its generation before a clear becomes a no-op.
	 */
	private static final Map<String, Long> GENERATIONS = new HashMap<>();
	private final File root;
	private final File files;
	private final EncryptedPayloads cipher;
	/**
	 * The key is the storage key plus "/" and the tab id, and the value is the hash of the last
	 * record loaded or written for that tab.
	 */
	private final Map<String, String> fingerprints = new HashMap<>();

	PageRecoveryStore(File baseDirectory, EncryptedPayloads cipher) throws Exception {
		// The path is canonical, so stores opened on the same base directory through different
		// paths build identical keys and share generations.
		files = baseDirectory.getCanonicalFile();
		this.cipher = cipher;
		root = new File(files, "page-recovery");
		HandoffFiles.directory(root, true);
	}

	/**
	 * The root path is part of the key, so stores on different base directories never share a
	 * generation counter.
	 */
	private String key(String accountId, String storageId) {
		return root + "/" + accountId + "/" + storageId;
	}

	long generation(String accountId, String storageId) {
		synchronized (LOCK) {
			return GENERATIONS.getOrDefault(key(accountId, storageId), 0L);
		}
	}

	/**
	 * Both ids are checked by WorkspaceState.profile before they are used as path components, and
	 * create decides whether missing directories are made.
	 */
	private File directory(String accountId, String storageId, boolean create) throws Exception {
		WorkspaceState.profile(accountId);
		WorkspaceState.profile(storageId);
		HandoffFiles.directory(root, false);
		File account = new File(root, accountId);
		HandoffFiles.directory(account, create);
		File result = new File(account, storageId);
		HandoffFiles.directory(result, create);
		return result;
	}

	private JSONObject decode(
	    File directory,
	    String name,
	    String accountId,
	    String storageId,
	    String tabId
	) throws Exception {
		byte[] bytes = Files.readAllBytes(HandoffFiles.regular(directory, name, 1048608L).toPath());
		// The payload is opened with the tab id and then renormalized, so a file with bad fields,
		// or one that fails to open for this tab, throws here.
		JSONObject record = PageRecoveryRecord.normalize(new JSONObject(cipher.open(tabId, bytes)));
		// The ids inside the record must also match the path it was read from, so a record copied
		// into another tab's file is rejected.
		if (!record.getString("accountId").equals(accountId)
		    || !record.getString("storageId").equals(storageId)
		    || !record.getString("tabId").equals(tabId))
			throw new IOException("恢复记录不属于此账号标签");
		return record;
	}

	JSONObject load(String accountId, String storageId, String tabId, String currentUrl) throws Exception {
		synchronized (LOCK) {
			WorkspaceState.profile(tabId);
			// Availability is checked before the null URL test, so a revoked or changed storage
			// throws even when currentUrl is null.
			PageRecoveryRecord.available(files, accountId, storageId, tabId);
			if (currentUrl == null) return null;
			File account = new File(root, accountId);
			File directory = new File(account, storageId);
			// Missing directories return null here instead of being created.
			if (!account.exists() || !directory.exists()) return null;
			directory = directory(accountId, storageId, false);
			JSONObject record = null;
			Exception problem = null;
			String name = tabId + ".bin";
			File current = new File(directory, name);
			// A decode failure is kept instead of thrown, so the backup can still be tried.
			if (current.exists()) {
				try {
					record = decode(directory, name, accountId, storageId, tabId);
				} catch (Exception error) {
					problem = error;
				}
			}
			// Fall back to the backup copy and keep the damaged file for inspection.
			if (record == null && new File(directory, name + ".bak").exists()) {
				// If the backup also fails to decode, this throws, and the error from the main
				// file is dropped.
				record = decode(directory, name + ".bak", accountId, storageId, tabId);
				// The damaged file is copied aside only when it existed and failed to decode; a
				// merely missing main file is restored without a copy.
				if (problem != null)
					Files.copy(
					    HandoffFiles.regular(directory, name, 1048608L).toPath(),
					    new File(directory, tabId + ".corrupt-" + System.currentTimeMillis() + ".bin").toPath()
					);
				// The main file is rewritten from the backup bytes, so the next load succeeds
				// without falling back.
				write(new File(directory, name), Files.readAllBytes(HandoffFiles.regular(directory, name + ".bak", 1048608L).toPath()));
			}
			// This is reached only when the main file failed and there was no backup.
			if (record == null && problem != null) throw new IOException("本地恢复记录损坏，原文件已保留", problem);
			// The fingerprint is stored even when the URL differs, so a later save of the same
			// content is skipped.
			if (record != null)
				fingerprints.put(key(accountId, storageId) + "/" + tabId, fingerprint(record));
			// A record saved for one chat path is withheld when currentUrl names a different path,
			// and the method returns null.
			return record != null && record.getString("url").equals(currentUrl) ? record : null;
		}
	}

	/**
	 * The caller reads generation first and passes it in; a clear in between turns this call into
	 * a silent return.
	 */
	void save(JSONObject source, long generation) throws Exception {
		JSONObject record = PageRecoveryRecord.normalize(source);
		String accountId = record.getString("accountId");
		String storageId = record.getString("storageId");
		String tabId = record.getString("tabId");
		synchronized (LOCK) {
			if (generation(accountId, storageId) != generation) return;
			PageRecoveryRecord.available(files, accountId, storageId, tabId);
			String plain = record.toString();
			String print = fingerprint(record);
			String logical = key(accountId, storageId) + "/" + tabId;
			// A record that differs only in capturedAt from the last one loaded or saved is not
			// written again.
			if (print.equals(fingerprints.get(logical))) return;
			byte[] encrypted = cipher.seal(tabId, plain);
			PageRecoveryRecord.available(files, accountId, storageId, tabId);
			if (generation(accountId, storageId) != generation) return;
			File directory = directory(accountId, storageId, true);
			File current = new File(directory, tabId + ".bin");
			if (current.exists()) {
				// The current file must decode before it becomes the backup, so a damaged file
				// throws here and never overwrites a good .bak.
				decode(directory, current.getName(), accountId, storageId, tabId);
				write(new File(directory, current.getName() + ".bak"), Files.readAllBytes(current.toPath()));
			}
			// The backup is written first, so once it is in place the old record survives in .bak
			// even if this write fails.
			write(current, encrypted);
			fingerprints.put(logical, print);
		}
	}

	private String fingerprint(JSONObject record) throws Exception {
		// The record is copied through its JSON text, so it is left unchanged, and capturedAt is
		// set to 0 so that capture time alone never changes the hash.
		JSONObject semantic = new JSONObject(record.toString()).put("capturedAt", 0);
		return HandoffRequest.hash(semantic.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Bytes go to name.new, are forced to disk, and are then moved over the target, so a reader
	 * finds either the whole old file or the whole new file.
	 */
	private void write(File file, byte[] bytes) throws Exception {
		File directory = file.getParentFile();
		HandoffFiles.directory(directory, false);
		File temporary = new File(directory, file.getName() + ".new");
		if (file.exists()) HandoffFiles.regular(directory, file.getName(), 1048608L);
		if (temporary.exists()) HandoffFiles.regular(directory, temporary.getName(), 1048608L);
		// TRUNCATE_EXISTING reuses a leftover .new file from an earlier failed write, and
		// NOFOLLOW_LINKS refuses to open the file through a symbolic link.
		try (FileChannel channel = FileChannel.open(
		    temporary.toPath(),
		    StandardOpenOption.CREATE,
		    StandardOpenOption.TRUNCATE_EXISTING,
		    StandardOpenOption.WRITE,
		    LinkOption.NOFOLLOW_LINKS
		)) {
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			while (buffer.hasRemaining()) channel.write(buffer);
			channel.force(true);
		}
		// With ATOMIC_MOVE the move either replaces the target completely or throws, and it never
		// falls back to a copy.
		Files.move(
		    temporary.toPath(),
		    file.toPath(),
		    StandardCopyOption.REPLACE_EXISTING,
		    StandardCopyOption.ATOMIC_MOVE
		);
	}

	void clear(String accountId, String storageId) throws Exception {
		synchronized (LOCK) {
			String key = key(accountId, storageId);
			// The generation is bumped before any file check, so pending saves are cancelled even
			// when no directory exists yet.
			GENERATIONS.put(key, generation(accountId, storageId) + 1);
			// The trailing "/" keeps storage "ab" from clearing the entries of storage "abc".
			fingerprints.keySet().removeIf(value -> value.startsWith(key + "/"));
			File directory = new File(root, accountId);
			if (!directory.exists() || !new File(directory, storageId).exists()) return;
			directory = directory(accountId, storageId, false);
			File[] children = directory.listFiles();
			if (children == null) throw new IOException("无法清理恢复目录");
			for (File child : children) {
				// Only the tab-file name forms are deleted: tabId.bin, tabId.corrupt-N.bin and
				// their .bak or .new variants; any other file stays and keeps the directory in
				// place.
				if (!child.getName().matches("[a-f0-9-]{36}(?:\\.corrupt-[0-9]+)?\\.bin(?:\\.bak|\\.new)?")) continue;
				HandoffFiles.regular(directory, child.getName(), 1048608L);
				Files.delete(child.toPath());
			}
			// The storage directory is removed only when it is empty, and the account directory is
			// always left.
			if (directory.list().length == 0) Files.delete(directory.toPath());
		}
	}

	/**
	 * Corrupt copies are kept, and the generation is unchanged, so a later save for this tab can
	 * still proceed.
	 */
	void forget(String accountId, String storageId, String tabId) throws Exception {
		synchronized (LOCK) {
			WorkspaceState.profile(tabId);
			if (!new File(new File(root, accountId), storageId).exists()) return;
			File directory = directory(accountId, storageId, false);
			for (String suffix : new String[] {".bin", ".bin.bak", ".bin.new"}) {
				File file = new File(directory, tabId + suffix);
				if (file.exists())
					Files.delete(HandoffFiles.regular(directory, file.getName(), 1048608L).toPath());
			}
			fingerprints.remove(key(accountId, storageId) + "/" + tabId);
		}
	}
}
