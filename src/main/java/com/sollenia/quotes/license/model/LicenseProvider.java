/*
 * Base for license sources, each holding a fixed source id and implementing queryLicense.
 */
package com.sollenia.quotes.license.model;

public abstract class LicenseProvider {

	private final int sourceId;

	public final int getSourceId() {
		return sourceId;
	}

	public LicenseProvider(int sourceId) {
		this.sourceId = sourceId;
	}

	public abstract LicenseResult queryLicense();
}
