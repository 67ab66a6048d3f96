/*
 * Checks page-recovery data before it is stored or returned. url cuts a page address down to one
 * that may be restored, or null. normalize rebuilds a record from incoming JSON using only fields
 * it has checked, and it calls url so that a rejected address cannot get through. available
 * confirms that the account still has the given storage id, that the tab is open or closed on it,
 * and that no revocation list names the storage id. PageRecoveryStore calls normalize and
 * available under its lock on every load and save.
 */
package com.daltano.chatgpt.profiles;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class PageRecoveryRecord {
	static String url(String value) {
		// Non-chat addresses are rejected first, and any parse failure below also returns null, so
		// callers only ever see null for a page that cannot be restored.
		if (!NavigationPolicy.chat(value)) return null;
		try {
			URI uri = URI.create(value);
			String path = uri.getRawPath();
			// The prefix must be followed by "/" or the end of the path, so "/api" and "/login/x"
			// return null while "/apix" is allowed through.
			if (path.matches("^/(auth|api|backend-api|login|logout|signup|signin)(/.*)?$")) return null;
			String query = uri.getRawQuery();
			// Keys and values are decoded before they are compared, so "temporary-chat=TRUE" or a
			// percent-encoded key still excludes the page, and a pair with no "=" is skipped by
			// the length check.
			if (query != null)
				for (String kv : query.split("&")) {
					String[] item = kv.split("=", 2);
					if (URLDecoder.decode(item[0], "UTF-8").equals("temporary-chat")
					    && item.length == 2
					    && URLDecoder.decode(item[1], "UTF-8").equalsIgnoreCase("true"))
						return null;
				}
			// normalize requires this result to equal its input exactly, so any address that
			// restorable rewrites can never be saved.
			return NavigationPolicy.restorable(value);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * The record is built fresh, so unknown fields in source are dropped, and every invalid field
	 * throws instead of being repaired.
	 */
	static JSONObject normalize(JSONObject source) throws Exception {
		Object schema = source.has("schema") ? source.get("schema") : null;
		// A missing schema is accepted, but one that is present must be the number 1: 1.0 passes,
		// and the string "1" fails.
		if (source.has("schema")
		    && (!(schema instanceof Number) || ((Number) schema).doubleValue() != 1))
			throw new IOException("恢复记录版本无效");
		JSONObject record = new JSONObject().put("schema", 1);
		for (String key : new String[] {"accountId", "storageId", "tabId"}) {
			String value = HandoffRequest.string(source, key, 36, true);
			WorkspaceState.profile(value);
			record.put(key, value);
		}
		String url = HandoffRequest.string(source, "url", 8192, true);
		// A null or rewritten result from url fails equals, so only an address that url returns
		// unchanged is stored.
		if (!url.equals(url(url))) throw new IOException("此页面不能保存恢复记录");
		record.put("url", url);
		record.put("draft", HandoffRequest.string(source, "draft", 100000, false));
		if (source.has("alternativeDraft"))
			record.put("alternativeDraft", HandoffRequest.string(source, "alternativeDraft", 100000, false));
		// The bounds are 0 to 1 for ratio and 0 to 100000000 for scroll; NaN and infinity fail
		// isFinite, so a ratio of 1.2 or NaN throws.
		for (String key : new String[] {"scroll", "ratio"}) {
			Object value = source.get(key);
			if (!(value instanceof Number)) throw new IOException("阅读位置无效");
			double candidate = ((Number) value).doubleValue();
			double high = key.equals("ratio") ? 1 : 100000000;
			if (!Double.isFinite(candidate) || candidate < 0 || candidate > high)
				throw new IOException("阅读位置无效");
			record.put(key, candidate);
		}
		Object captured = source.get("capturedAt");
		// capturedAt must be a non-negative whole number: 1.5 fails because its double value
		// differs from its long value of 1.
		if (!(captured instanceof Number) || ((Number) captured).doubleValue() != ((Number) captured).longValue() || ((Number) captured).longValue() < 0)
			throw new IOException("恢复时间无效");
		record.put("capturedAt", captured);
		if (source.has("anchor")) {
			JSONObject anchor = source.getJSONObject("anchor");
			String kind = anchor.getString("kind");
			String value = HandoffRequest.string(anchor, "value", 160, true);
			Object offset = anchor.get("offset");
			// kind must be "id" or "message", and offset must be finite and between -100000 and
			// 100000.
			if (!Arrays.asList("id", "message").contains(kind)
					|| !(offset instanceof Number)
					|| !Double.isFinite(((Number) offset).doubleValue())
					|| Math.abs(((Number) offset).doubleValue()) > 100000)
				throw new IOException("阅读锚点无效");
			record.put("anchor", new JSONObject().put("kind", kind).put("value", value).put("offset", offset));
		}
		return record;
	}

	static void available(File baseDirectory, String accountId, String storageId, String tabId) throws Exception {
		WorkspaceState.Account account = WorkspaceFiles.read(baseDirectory).find(accountId);
		if (!account.storageId.equals(storageId))
			throw new IOException("账号登录空间已改变");
		// A tab counts as present when it is either open or in the closed list; only a tab missing
		// from both throws.
		if (account.tabs.stream().noneMatch(tab -> tab.id.equals(tabId))
		    && account.closedTabs.stream().noneMatch(tab -> tab.id.equals(tabId)))
			throw new IOException("标签页已不在恢复列表中");
		// Both the revocation list and its .bak copy are read, so an id listed in either one
		// blocks; files that are absent are skipped.
		for (String name : new String[] {"revoked-profiles.json", "revoked-profiles.json.bak"}) {
			File file = new File(baseDirectory, name);
			if (!file.exists()) continue;
			JSONArray ids = new JSONArray(new String(Files.readAllBytes(HandoffFiles.regular(baseDirectory, name, 1048576L).toPath()), StandardCharsets.UTF_8));
			for (int index = 0; index < ids.length(); index++)
				if (storageId.equals(ids.getString(index)))
					throw new IOException("此登录空间已撤销");
		}
	}
}
