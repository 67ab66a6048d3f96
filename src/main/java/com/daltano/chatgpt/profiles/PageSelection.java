/*
 * Parses a page list such as "1,3-5" into distinct page numbers, in the order they are written. A
 * full-width comma is accepted, a null expression means page 1, and at most 20 pages are allowed.
 */
package com.daltano.chatgpt.profiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class PageSelection {
	static List<Integer> parse(String expression) throws IOException {
		String text = expression == null ? "1" : expression.trim().replace('，', ',');
		if (text.isEmpty() || text.length() > 256)
			throw new IOException("请填写页码，例如 1,3-5，一次最多 20 页");
		LinkedHashSet<Integer> pages = new LinkedHashSet<>();
		try {
			// The -1 limit keeps empty parts, so "1,,2" or a trailing comma fails the pattern
			// instead of being ignored.
			for (String part : text.split(",", -1)) {
				if (!part.trim().matches("[1-9][0-9]*(?:\\s*-\\s*[1-9][0-9]*)?"))
					throw new IOException("页码无效，请使用 1,3-5 这样的格式");
				String[] range = part.trim().split("\\s*-\\s*");
				int start = Integer.parseInt(range[0]);
				int end = range.length == 1 ? start : Integer.parseInt(range[1]);
				// A range of "5-3" fails, and "1-21" fails because it holds 21 pages.
				if (end < start || end - start + 1L > 20)
					throw new IOException("页码范围无效，一次最多 20 页");
				// A long counter avoids overflow when the range ends at Integer.MAX_VALUE.
				for (long page = start; page <= end; page++)
					if (!pages.add((int) page) || pages.size() > 20)
						throw new IOException("页码不能重复，一次最多 20 页");
			}
		} catch (NumberFormatException error) {
			// Numbers too large for an int end up here.
			throw new IOException("页码超出范围", error);
		}
		return new ArrayList<>(pages);
	}
}
