/*
 * Packs a source id, a type code and a sub-code into one int through IntUtils.setBits;
 * LicenseStatus uses the type-256 form to print its status code.
 */
package com.sollenia.quotes.billing;

import app.core.lib.common.IntUtils;

public final class CodeEncoder {

    public static final CodeEncoder instance = new CodeEncoder();

	private CodeEncoder() {
	}

	/**
	 * Shifts the pack value left by 12, then sets code under mask 0xf00 and subCode under mask
	 * 0xff.
	 */
	private int packCode(int pack, int code, int subCode) {
		return IntUtils.setBits(IntUtils.setBits(pack << 12, code, 0xf00), subCode, 0xff);
	}

	/// pack source id
	public int packType256(int sourceId, int subCode) {
		return packCode(sourceId, 0x100, subCode);
	}

	/// encode license status as integer (256)
	public int encodeStatus(LicenseStatus licenseStatus) {
		return packType256(licenseStatus.getInfo().getSourceId(), licenseStatus.getStatus());
	}

	/// pack status (512)
	public int packType512(int sourceId, int subCode) {
		return packCode(sourceId, 0x200, subCode);
	}
}
