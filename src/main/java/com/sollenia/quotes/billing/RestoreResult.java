package com.sollenia.quotes.billing;

import com.sollenia.quotes.license.model.LicenseEntry;

import g.d0.d.i;

/**
 * Both fields may be null; the no-arg constructor leaves both null.
 */
public final class RestoreResult {

	public RestoreResult() {
		this(null, null);
	}

	public RestoreResult(LicenseEntry validLicData, Integer lastErrorCode) {
		this.validLicData = validLicData;
		this.lastErrorCode = lastErrorCode;
	}

	// Default-argument form: bits 1 and 2 of defaults substitute null
	public RestoreResult(LicenseEntry validLicData, Integer lastErrorCode, int defaults, g.d0.d.g_2 marker) {
		this((defaults & 1) != 0 ? null : validLicData, (defaults & 2) != 0 ? null : lastErrorCode);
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

        // Both fields count for equality and hashing, null included, so two all-null results are
        // equal.
        if (!i.a(validLicData, that.validLicData)) return false;
        return i.a(lastErrorCode, that.lastErrorCode);

    }

    @Override public int hashCode() {
        int result = (validLicData != null ? validLicData.hashCode() : 0);
        result = 31 * result + (lastErrorCode != null ? lastErrorCode.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        return "RestoreResult(validLicData=" + validLicData + ", lastErrorCode=" + lastErrorCode + ")";
    }
}
