/*
 * Maps a stored license entry to the license details it describes.
 */
package com.sollenia.quotes.license.model;

public interface LicenseLookup {
	LicInfo lookup(LicenseEntry licenseEntry);
}
