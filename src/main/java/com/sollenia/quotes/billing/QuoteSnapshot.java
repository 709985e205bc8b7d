/*
 * Pairs a billing purchase with a restore time and converts it to and from a compact JSON string.
 * toString writes keys t, d and s from the purchase plus rt for the time, and SnapshotParser.parse
 * reads the same keys back to rebuild a snapshot.
 */
package com.sollenia.quotes.billing;

import kotlin.jvm.internal.Intrinsics;

import e.d.a.a.billing.Purchase;

import org.json.JSONObject;

public final class QuoteSnapshot {

	public static final SnapshotParser helper = new SnapshotParser();

	public static final class SnapshotParser {
		private SnapshotParser() {
		}

		public final QuoteSnapshot parse(String json) {
			try {
				JSONObject j = new JSONObject(json);
				Purchase entry = new Purchase(
						j.getString("t"),
						j.getString("d"),
						j.getString("s")
				);
				// getLong throws if rt is absent or not numeric, so a snapshot written without a
				// time fails to parse.
				long restoreTime = j.getLong("rt");
				return new QuoteSnapshot(entry, restoreTime);
			} catch (Throwable t) {
				// Any failure, such as a missing key or bad JSON, reaches the caller as the
				// original exception, not wrapped.
				throw rethrow(t);
			}
		}
	}

	private final Purchase entry;
	private final long restoreTime;

	public QuoteSnapshot(Purchase entry, long restoreTime) {
		this.entry = entry;
		this.restoreTime = restoreTime;
	}

	public Purchase getEntry() {
		return entry;
	}

	public long getRestoreTime() {
		return restoreTime;
	}

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof QuoteSnapshot)) return false;

		QuoteSnapshot that = (QuoteSnapshot) o;

		return Intrinsics.areEqual(entry, that.entry) && restoreTime == that.restoreTime;
	}

	@Override public int hashCode() {
		int result = (entry != null ? entry.hashCode() : 0);
		// Folds the 64-bit time into 32 bits by xoring its high half into its low half, the same
		// way Long.hashCode does.
		result = 31 * result + (int) (restoreTime ^ (restoreTime >>> 32));
		return result;
	}

	@Override public String toString() {
		try {
			JSONObject j = new JSONObject();
			j.put("t",  entry.getProductKey().getType());
			j.put("d",  entry.getOriginalJson());
			j.put("s",  entry.getSignature());
			j.put("rt", restoreTime);

			return j.toString();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows checked exceptions unchanged without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
