/*
 * Immutable description of one license: its source id, product id, license id, an optional error
 * code, a time in milliseconds and an optional expiry time. LicenseStatus reads the error code
 * first and the time fields after it to decide a status. Equality and hashing cover all six
 * fields.
 */
package com.sollenia.quotes.license.model;

import kotlin.jvm.internal.Intrinsics;

public final class LicInfo {

	public LicInfo(int sourceId, String productId, String licenseId, Integer errorCode, long curMillis,
				   Long expireTime) {
		this.sourceId = sourceId;
		this.productId = productId;
		this.licenseId = licenseId;
		this.errorCode = errorCode;
		// The curMillis argument is kept as windowMillis; toString prints the same value labelled
		// updateTime.
		this.windowMillis = curMillis;
		this.expireTime = expireTime;
	}

	private final long windowMillis;
	private final int sourceId;
	private final String productId;
	private final String licenseId;
	private final Integer errorCode;//not null if the lic is invalid
	/**
	 * Nullable; LicenseStatus checks for null before reading it.
	 */
	private final Long expireTime;

	public Integer getErrorCode() {
		return errorCode;
	}

	public Long getExpireTime() {
		return expireTime;
	}

	public long getWindowMillis() {
		return windowMillis;
	}

	public String getLicenseId() {
		return licenseId;
	}

	public String getProductId() {
		return productId;
	}

	public int getSourceId() {
		return sourceId;
	}

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof LicInfo)) return false;

		LicInfo licInfo = (LicInfo) o;
		// Boxed fields go through Intrinsics.areEqual, which treats two nulls as equal, while the
		// primitive id and time compare with ==.
		return sourceId == licInfo.sourceId &&
					   Intrinsics.areEqual(productId, licInfo.productId) &&
					   Intrinsics.areEqual(licenseId, licInfo.licenseId) &&
					   Intrinsics.areEqual(errorCode, licInfo.errorCode) &&
					   windowMillis == licInfo.windowMillis &&
					   Intrinsics.areEqual(expireTime, licInfo.expireTime);

	}

	@Override public int hashCode() {
		int result = sourceId;
		result = 31 * result + (productId != null ? productId.hashCode() : 0);
		result = 31 * result + (licenseId != null ? licenseId.hashCode() : 0);
		result = 31 * result + (errorCode != null ? errorCode.hashCode() : 0);
		result = 31 * result + (int) (windowMillis ^ (windowMillis >>> 32));
		result = 31 * result + (expireTime != null ? expireTime.hashCode() : 0);
		return result;
	}

	@Override public String toString() {
		return "LicInfo(" +
					   "sourceId=" + sourceId +
					   ", productId=" + productId +
					   ", licenseId=" + licenseId +
					   ", errorCode=" + errorCode +
					   ", updateTime=" + windowMillis +
					   ", expireTime=" + expireTime +
					   ")";
	}
}
