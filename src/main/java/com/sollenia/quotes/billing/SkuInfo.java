/*
 * Immutable value describing a purchasable item: its id, numeric price, currency and display price
 * text, with value-based equality, hashing and a readable toString.
 */
package com.sollenia.quotes.billing;

import kotlin.jvm.internal.Intrinsics;

public final class SkuInfo {

	public SkuInfo(String skuId, double price, String currency, String priceText) {
		this.skuId = skuId;
		this.price = price;
		this.currency = currency;
		this.priceText = priceText;
	}

	private final String skuId;
	private final double price;
	private final String currency;
	private final String priceText;

	/** SKU id */
	public String getSkuId() {
		return skuId;
	}

	public double getPrice() {
		return price;
	}


	public String getCurrency() {
		return currency;
	}

	public String getPriceText() {
		return priceText;
	}

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SkuInfo)) return false;
		SkuInfo skuInfo = (SkuInfo) o;

		// Double.compare rather than == makes NaN equal to NaN and 0.0 unequal to -0.0, which
		// keeps equals in step with the bit-based hash below.
		return Intrinsics.areEqual(skuId, skuInfo.skuId) && Double.compare(price, skuInfo.price) == 0 && Intrinsics.areEqual(currency, skuInfo.currency) && Intrinsics.areEqual(priceText, skuInfo.priceText);

	}

	@Override public int hashCode() {
		int result;
		long temp;
		result = (skuId != null ? skuId.hashCode() : 0);
		// doubleToLongBits gives the price's exact bit pattern; its two 32-bit halves are xored
		// into one int, as Double.hashCode does.
		temp = Double.doubleToLongBits(price);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (currency != null ? currency.hashCode() : 0);
		result = 31 * result + (priceText != null ? priceText.hashCode() : 0);
		return result;
	}

	@Override public String toString() {
		return "SkuInfo(skuId=" + skuId +
					   ", price=" + price +
					   ", currency=" + currency +
					   ", priceText=" + priceText +
					   ")";
	}
}
