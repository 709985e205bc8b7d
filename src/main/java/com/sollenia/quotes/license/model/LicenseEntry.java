/*
 * A license entry is a source id plus an opaque content string, written by toString as id, colon,
 * content and read back by EntryParser.parse.
 */
package com.sollenia.quotes.license.model;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class LicenseEntry {

	public static final EntryParser parser = new EntryParser();

	public static final class EntryParser {
		private EntryParser() {
		}

		public final LicenseEntry parse(String entry) {
			try {
				// Limit 2 splits only at the first colon, so content may itself contain colons;
				// for example 3:ab:c gives source 3 and content ab:c.
				List<String> items = kotlin.text.StringsKt.split(entry, new char[] {':'}, false, 2);
				if (items.size() != 2) {
					// Input with no colon yields one item and is rejected here; Integer.parseInt
					// below also throws for a non-numeric id.
					throw new Exception("format error 1");
				}

				int sourceId = Integer.parseInt(items.get(0));
				String validEntry = items.get(1);
				return new LicenseEntry(sourceId, validEntry);
			} catch (Throwable t) {
				// The exception reaches the caller as thrown, including the checked one raised
				// above.
				throw rethrow(t);
			}
		}
	}

	public LicenseEntry(int sourceId, String content) {
		this.sourceId = sourceId;
		this.content = content;
	}

	private final String content;
	private final int sourceId;

	public String getContent() {
		return content;
	}

	public int getSourceId() {
		return sourceId;
	}

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof LicenseEntry)) return false;

		LicenseEntry that = (LicenseEntry) o;

		return sourceId == that.sourceId && Intrinsics.areEqual(content, that.content);

	}

	@Override public int hashCode() {
		int result = sourceId;
		result = 31 * result + (content != null ? content.hashCode() : 0);
		return result;
	}

	@Override public String toString() {
		return sourceId + ":" + content;
	}

	// Rethrows checked exceptions unchanged without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
