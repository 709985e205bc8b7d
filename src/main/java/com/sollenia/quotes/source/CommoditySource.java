/*
 * Base class for the commodity groups. Subclasses list their ids and implement findItem, and this
 * class turns a found CommodityItem into a Quote for one unit of the asset priced in USD, keyed by
 * a commo.<name> formula id. Its formatter prints quantity, unit, price and exchange from resource
 * ids stored on the quote. All commodity sources share the zero UTC offset and 0.05.
 */
package com.sollenia.quotes.source;

import android.content.Context;

import com.sollenia.quotes.db.QuoteData;

public abstract class CommoditySource extends QuoteSource {

    public static final class CommodityQuoteFormatter extends QuoteFormatter {

        public CommodityQuoteFormatter(Context context, QuoteSource quoteSource) {
            super(context, quoteSource, false, false);
        }

        @Override
        public String describe(Quote quote, QuoteData quoteData) {
            // Builds text of the form "1 <unit name> = <formatted last> <unit> | <exchange name>";
            // the quantity and both resource ids come from the Quote that createQuote built from
            // the CommodityItem.
            int quantity = quote.getQuantity();
            int quantityUnit = quote.getQuantityUnit();
            String quantityUnitName = getContext().getString(quantityUnit);
            // formatValue receives the whole quoteData together with its last value.
            String rate = formatValue(quoteData, quoteData.getLast());
            String unit = String.valueOf(quote.getUnit());
            Context context = getContext();
            int stockMarket = quote.getStockMarket();
            String stockMarketName = context.getString(stockMarket);
            return quantity + " " + quantityUnitName + " = " + rate + " " + unit + " | " + stockMarketName;
        }
    }

    /**
     * quantityUnit and stockMarket hold Android string resource ids; only describe resolves them
     * to text.
     */
    public static final class CommodityItem {

        private final Currency baseAsset;
        private final int quantityUnit;
        private final int stockMarket;

        public final Currency getBaseAsset() { return baseAsset; }

        public final int getQuantityUnit() { return quantityUnit; }

        public final int getStockMarket() { return stockMarket; }

        public CommodityItem(Currency baseAsset, int quantityUnit, int stockMarket) {
            this.baseAsset = baseAsset;
            this.quantityUnit = quantityUnit;
            this.stockMarket = stockMarket;
        }

        @Override
        public boolean equals(Object other) {
            boolean same;
            if (this != other) {
                if (other instanceof CommodityItem) {
                    CommoditySource.CommodityItem otherItem = (CommoditySource.CommodityItem) other;
                    // areEqual treats two null assets as equal, which matches hashCode using 0 for
                    // a null asset.
                    same = kotlin.jvm.internal.Intrinsics.areEqual(this.baseAsset, otherItem.baseAsset) &&
                            this.quantityUnit == otherItem.quantityUnit &&
                            this.stockMarket == otherItem.stockMarket;
                } else {
                    same = false;
                }
            } else {
                same = true;
            }

            return same;
        }

        @Override
        public int hashCode() {
            // With asset hash h, unit id u and market id m the result is (h*31+u)*31+m; int
            // overflow simply wraps.
            return ((this.baseAsset != null ? this.baseAsset.hashCode() : 0) * 31 + this.quantityUnit) * 31 + this.stockMarket;
        }

        @Override
        public String toString() {
            return "CommoItem(baseAsset=" + this.baseAsset + ", quantityUnit=" + this.quantityUnit + ", stockMarket=" + this.stockMarket + ")";
        }
    }

    public abstract CommodityItem findItem(String symbol);

    public CommoditySource(String baseIdPrefix, int iconResId, int titleResId) {
        super(baseIdPrefix, iconResId, titleResId, org.joda.time.DateTimeZone.forOffsetHours(0), 0.05);
    }

    @Override
    public QuoteFormatter createFormatter(Context context) {
        return new CommodityQuoteFormatter(context, this);
    }

    @Override
    protected Quote createQuote(String symbol) {
        // A null item means the symbol matched no branch of the subclass's findItem.
        final CommodityItem item = findItem(symbol);

        if (item != null) {
            // Quantity is always 1 and the quote currency is USD. The formula gets the commo. key
            // rather than the symbol, so the group prefix is dropped.
            return new Quote(symbol, item.getBaseAsset(), Currency.USD, 1, new NoFormula(buildCommoKey(symbol)), this, item.getQuantityUnit(), item.getStockMarket());
        }

        return null;
    }

    private String buildCommoKey(String symbol) {
        // Keeps only the text between the first and second dot: "commo_enrg.brent" becomes
        // "commo.brent". A symbol without a dot would throw ArrayIndexOutOfBoundsException, but
        // createQuote calls this only after findItem matched, and every id matched in the
        // subclasses contains a dot.
        String commoKey = "commo." + symbol.split("\\.")[1];
        return commoKey;
    }

}
