package com.sollenia.quotes.sale;

import com.sollenia.quotes.billing.SkuInfo;

import org.joda.time.DateTime;
import kotlin.jvm.internal.Intrinsics;

/**
 * Description of sale.
 */
public final class SaleConfig {
    /**
     * Fields are set once and never change; equals, hashCode and toString all cover the same four
     * fields, so two configs with equal fields are interchangeable as map or set keys.
     */
    private final int index;
    private final DateTime begin;
    private final DateTime end;
    private final SkuInfo skuInfo;

    /**
     * Constructor.
     *
     * @param index   sequence number of the sale
     * @param begin   beginning date of the sale
     * @param end     ending date of the sale
     * @param skuInfo product sold in the sale
     */
    public SaleConfig(int index, DateTime begin, DateTime end, SkuInfo skuInfo) {
        this.index = index;
        this.begin = begin;
        this.end = end;
        this.skuInfo = skuInfo;
    }

    /**
     * Beginning date of the sale
     */
    public DateTime getBegin() {
        return begin;
    }

    /**
     * Ending date of the sale
     */
    public DateTime getEnd() {
        return end;
    }

    /**
     * Sequence number of the sale
     */
    public int getIndex() {
        return index;
    }

    /**
     * Product sold in the sale
     */
    public SkuInfo getSkuInfo() {
        return skuInfo;
    }

    /**
     * Fields are compared with Intrinsics.areEqual, which accepts nulls, so two configs that both
     * have a null date or product can still be equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SaleConfig)) return false;
        SaleConfig saleConfig = (SaleConfig) other;
        return index == saleConfig.index &&
                Intrinsics.areEqual(begin, saleConfig.begin) &&
                Intrinsics.areEqual(end, saleConfig.end) &&
                Intrinsics.areEqual(skuInfo, saleConfig.skuInfo);
    }

    @Override
    public int hashCode() {
        // A null field adds 0 to the hash, and the fields are combined in the same order equals
        // checks them, so equal configs always get equal hashes.
        int result = index;
        result = 31 * result + (begin != null ? begin.hashCode() : 0);
        result = 31 * result + (end != null ? end.hashCode() : 0);
        result = 31 * result + (skuInfo != null ? skuInfo.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SaleConfig(" +
                "index=" + index +
                ", begin=" + begin +
                ", end=" + end +
                ", skuInfo=" + skuInfo +
                ")";
    }
}
