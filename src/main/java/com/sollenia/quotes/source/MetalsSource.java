/*
 * Defines the metals commodity group as five ids, each mapped by findItem to a CommodityItem with
 * the ounce unit and the same exchange resource. CommoditySource.createQuote turns each entry into
 * a USD quote keyed commo.<metal>.
 */
package com.sollenia.quotes.source;

import com.sollenia.quotes.R;

import java.util.List;

public final class MetalsSource extends CommoditySource {

    @Override
    public List<String> getQuoteIds() {
        // Ids must match findItem's strings exactly; for example, "commo_mtl.palladium" becomes
        // the formula key "commo.palladium".
        return kotlin.collections.CollectionsKt.listOf(
                "commo_mtl.gold", "commo_mtl.silver",
                "commo_mtl.platinum", "commo_mtl.copper", "commo_mtl.palladium"
        );
    }

    public MetalsSource(String baseIdPrefix) {
        // The gold drawable serves as the icon for the whole group.
        super(baseIdPrefix, R.drawable.asset_gold, R.string.METALS_GROUP_TITLE);
    }

    @Override
    public CommodityItem findItem(String symbol) {
        // All five branches share the unit and exchange resources and differ only in the Currency;
        // anything else returns null.
        return //@formatter:off
            symbol.equals("commo_mtl.gold") ?
                    new CommodityItem(Currency.GOLD, R.string.OUNCE_QUANTITY_UNIT, R.string.COMMEX_STOCK_CODE) :
            symbol.equals("commo_mtl.silver") ?
                    new CommodityItem(Currency.SILVER, R.string.OUNCE_QUANTITY_UNIT, R.string.COMMEX_STOCK_CODE) :
            symbol.equals("commo_mtl.platinum") ?
                    new CommodityItem(Currency.PLATINUM, R.string.OUNCE_QUANTITY_UNIT, R.string.COMMEX_STOCK_CODE) :
            symbol.equals("commo_mtl.copper") ?
                    new CommodityItem(Currency.COPPER, R.string.OUNCE_QUANTITY_UNIT, R.string.COMMEX_STOCK_CODE) :
            symbol.equals("commo_mtl.palladium") ?
                    new CommodityItem(Currency.PALLADIUM, R.string.OUNCE_QUANTITY_UNIT, R.string.COMMEX_STOCK_CODE) :
            null;
        // @formatter:on
    }
}
