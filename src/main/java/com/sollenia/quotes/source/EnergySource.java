/*
 * Defines the energy commodity group as five ids and a findItem table that gives each id its
 * asset, quantity unit and exchange. CommoditySource.createQuote turns each entry into a USD quote
 * keyed commo.<name>.
 */
package com.sollenia.quotes.source;

import com.sollenia.quotes.R;

import java.util.List;

public final class EnergySource extends CommoditySource {

    @Override
    public List<String> getQuoteIds() {
        // Each id here needs an exact-match branch in findItem; without one, createQuote returns
        // null for it.
        return kotlin.collections.CollectionsKt.listOf(
                "commo_enrg.brent", "commo_enrg.wti",
                "commo_enrg.gas", "commo_enrg.masut",
                "commo_enrg.gasoline"
        );
    }

    public EnergySource(String baseIdPrefix) {
        // The WTI drawable serves as the icon for the whole group.
        super(baseIdPrefix, R.drawable.asset_wti, R.string.ENERGY_GROUP_TITLE);
    }

    @Override
    public CommodityItem findItem(String symbol) {
        // Brent is the only entry with the ICE exchange resource; the other four use NYMEX.
        // Unmatched symbols return null, and each call allocates a new item.
        return //@formatter:off
            symbol.equals("commo_enrg.brent") ?
                    new CommodityItem(Currency.BRENT, R.string.BARREL_QUANTITY_UNIT, R.string.ICE_EXCHANGE_CODE) :
            symbol.equals("commo_enrg.wti") ?
                    new CommodityItem(Currency.WTI, R.string.BARREL_QUANTITY_UNIT, R.string.NYMEX_STOCK_CODE) :
            symbol.equals("commo_enrg.gas") ?
                    new CommodityItem(Currency.GAS, R.string.MILLION_BTU_QUANTITY_UNIT, R.string.NYMEX_STOCK_CODE) :
            symbol.equals("commo_enrg.masut") ?
                    new CommodityItem(Currency.MASUT, R.string.GALLON_QUANTITY_UNIT, R.string.NYMEX_STOCK_CODE) :
            symbol.equals("commo_enrg.gasoline") ?
                    new CommodityItem(Currency.GASOLINE, R.string.GALLON_QUANTITY_UNIT, R.string.NYMEX_STOCK_CODE) :
            null;
        //@formatter:on
    }
}
