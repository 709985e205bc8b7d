/*
 * Result of one license query: a list of entries, or an error code when the query failed.
 */
package com.sollenia.quotes.license.model;

import java.util.List;

public final class LicenseResult {

	public LicenseResult(List<LicenseEntry> list, Integer errorCode) {
		this.entries = list;
		this.errorCode = errorCode;
	}

	private final List<LicenseEntry> entries;
	private final Integer errorCode;

	public Integer getErrorCode() {
		return errorCode;
	}

	public List<LicenseEntry> getEntries() {
		return entries;
	}

	public boolean isSuccess() {
		// Success depends only on the error code; entries may still be null.
		return errorCode == null;
	}
}
