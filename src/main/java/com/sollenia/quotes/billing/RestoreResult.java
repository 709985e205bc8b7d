/*
 * Holds the outcome of a restore as an immutable value: the license entry found, if any, and the
 * last error code, if any. Both parts may be null, and the no-argument constructor leaves both
 * null. equals and hashCode compare both parts null-safely, so two empty results are equal.
 */
package com.sollenia.quotes.billing;

import com.sollenia.quotes.license.model.LicenseEntry;

import kotlin.jvm.internal.Intrinsics;

public final class RestoreResult {

	public RestoreResult() {
		this(null, null);
	}

	public RestoreResult(LicenseEntry validLicData, Integer lastErrorCode) {
		this.validLicData = validLicData;
		this.lastErrorCode = lastErrorCode;
	}

	// Default-argument form: a null error code
	public RestoreResult(LicenseEntry validLicData) {
		this(validLicData, null);
	}

	private final LicenseEntry validLicData;
	private final Integer lastErrorCode;

	public Integer getLastErrorCode() {
		return lastErrorCode;
	}

	public LicenseEntry getValidLicData() {
		return validLicData;
	}

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RestoreResult)) return false;

        RestoreResult that = (RestoreResult) o;

        if (!Intrinsics.areEqual(validLicData, that.validLicData)) return false;
        return Intrinsics.areEqual(lastErrorCode, that.lastErrorCode);

    }

    @Override public int hashCode() {
        int result = (validLicData != null ? validLicData.hashCode() : 0);
        // Null parts hash as 0, matching equals, which treats two nulls as equal.
        result = 31 * result + (lastErrorCode != null ? lastErrorCode.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        return "RestoreResult(validLicData=" + validLicData + ", lastErrorCode=" + lastErrorCode + ")";
    }
}
