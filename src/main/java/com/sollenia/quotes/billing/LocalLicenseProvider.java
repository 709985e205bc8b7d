/*
 * Turns the device's billing purchases into license entries: each purchase is wrapped with the
 * query time in a QuoteSnapshot, serialized to JSON, and tagged with this provider's source id.
 */
package com.sollenia.quotes.billing;

import android.content.Context;

import com.sollenia.quotes.license.model.LicenseEntry;
import com.sollenia.quotes.license.model.LicenseProvider;
import com.sollenia.quotes.license.model.LicenseResult;

import java.util.ArrayList;
import java.util.List;

import e.d.a.a.billing.BillingResult;
import e.d.a.a.billing.Purchase;
import e.d.a.a.billing.PurchasesRequest;

public final class LocalLicenseProvider extends LicenseProvider {

	private final Context context;

	public LocalLicenseProvider(Context context, int sourceId) {
		super(sourceId);
		this.context = context;
	}

	@Override public LicenseResult queryLicense() {
		// Read once before the query so every snapshot in one result carries the same time.
		long curMillis = System.currentTimeMillis();

		BillingResult<List<Purchase>> result = PurchasesRequest.queryPurchases(context);
		if (result.isSuccess() == false) {
			// On failure the entry list is null and the billing code becomes the error code, which
			// makes isSuccess false.
			return new LicenseResult(null, result.getCode());
		}

		List<Purchase> purchases = result.getPayload();
		ArrayList<LicenseEntry> licenseEntries = new ArrayList<>(purchases.size());
		for (Purchase purchase : purchases) {
			licenseEntries.add(new LicenseEntry(getSourceId(), new QuoteSnapshot(purchase, curMillis).toString()));
		}

		return new LicenseResult(licenseEntries, null);
	}
}
