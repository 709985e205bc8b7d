/*
 * Defines the agricultural commodity group as a fixed list of sixteen quote ids plus a lookup that
 * maps each id to its asset, its quantity-unit string resource and its exchange string resource.
 * CommoditySource.createQuote calls findItem for each symbol and builds a USD-priced quote only
 * when findItem returns non-null, so an id listed here but missing from findItem yields no quote.
 * Every id shares the commo_agct. prefix. The inherited key builder replaces that prefix with
 * commo., so "commo_agct.sugar" becomes the formula key "commo.sugar".
 */
package com.sollenia.quotes.source;

import com.sollenia.quotes.R;

import java.util.List;

public final class AgricultureSource extends CommoditySource {

    @Override
    public List<String> getQuoteIds() {
        // The ids come back in this order. Each entry needs a branch in findItem below with
        // exactly the same string, because matching there is exact and case-sensitive.
        return kotlin.collections.CollectionsKt.listOf(
                "commo_agct.corn", "commo_agct.oats", "commo_agct.wheat",
                "commo_agct.rough_rice", "commo_agct.soybean_meal",
                "commo_agct.soybean_oil", "commo_agct.soybeans",
                "commo_agct.feeder_cattle", "commo_agct.lean_hogs", "commo_agct.live_cattle",
                "commo_agct.cocoa", "commo_agct.coffee", "commo_agct.cotton",
                "commo_agct.lumber", "commo_agct.orange_juice", "commo_agct.sugar"
        );
    }

    @Override
    public CommodityItem findItem(String symbol) {
        // Tries each branch in turn, comparing the whole symbol with equals. For example,
        // "commo_agct.rough_rice" yields ROUGH_RICE with the hundredweight unit, and
        // "commo_agct.lumber" yields LUMBER with the board-foot unit. Any other string, including
        // a correct name under another group's prefix, falls through to null. A new CommodityItem
        // is allocated on every call, and a null symbol throws NullPointerException at the first
        // equals.
        return //@formatter:off
            symbol.equals("commo_agct.corn") ?
                    new CommodityItem(Currency.CORN, R.string.BUSHEL_QUANTITY_UNIT, R.string.CBOT_TOCK_CODE) :
            symbol.equals("commo_agct.oats") ?
                    new CommodityItem(Currency.OATS, R.string.BUSHEL_QUANTITY_UNIT, R.string.CBOT_TOCK_CODE) :
            symbol.equals("commo_agct.wheat") ?
                    new CommodityItem(Currency.WHEAT, R.string.BUSHEL_QUANTITY_UNIT, R.string.CBOT_TOCK_CODE) :
            symbol.equals("commo_agct.rough_rice") ?
                    new CommodityItem(Currency.ROUGH_RICE, R.string.HUNDREDWEIGHT_QUANTITY_UNIT, R.string.CBOT_TOCK_CODE) :
            symbol.equals("commo_agct.soybean_meal") ?
                    new CommodityItem(Currency.SOYBEAN_MEAL, R.string.STONE_QUANTITY_UNIT, R.string.CBOT_TOCK_CODE) :
            symbol.equals("commo_agct.soybean_oil") ?
                    new CommodityItem(Currency.SOYBEAN_OIL, R.string.POUND_QUANTITY_UNIT, R.string.CBOT_TOCK_CODE) :
            symbol.equals("commo_agct.soybeans") ?
                    new CommodityItem(Currency.SOYBEANS, R.string.BUSHEL_QUANTITY_UNIT, R.string.CBOT_TOCK_CODE) :
            symbol.equals("commo_agct.feeder_cattle") ?
                    new CommodityItem(Currency.FEEDER_CATTLE, R.string.POUND_QUANTITY_UNIT, R.string.CME_STOCK_CODE) :
            symbol.equals("commo_agct.lean_hogs") ?
                    new CommodityItem(Currency.LEAN_HOGS, R.string.POUND_QUANTITY_UNIT, R.string.CME_STOCK_CODE) :
            symbol.equals("commo_agct.live_cattle") ?
                    new CommodityItem(Currency.LIVE_CATTLE, R.string.POUND_QUANTITY_UNIT, R.string.CME_STOCK_CODE) :
            symbol.equals("commo_agct.cocoa") ?
                    new CommodityItem(Currency.COCOA, R.string.METRIC_TON_QUANTITY_UNIT, R.string.NYBOT_STOCK_CODE) :
            symbol.equals("commo_agct.coffee") ?
                    new CommodityItem(Currency.COFFEE, R.string.POUND_QUANTITY_UNIT, R.string.NYBOT_STOCK_CODE) :
            symbol.equals("commo_agct.cotton") ?
                    new CommodityItem(Currency.COTTON, R.string.POUND_QUANTITY_UNIT, R.string.NYBOT_STOCK_CODE) :
            symbol.equals("commo_agct.lumber") ?
                    new CommodityItem(Currency.LUMBER, R.string.BOARD_FOOT_QUANTITY_UNIT, R.string.CME_STOCK_CODE) :
            symbol.equals("commo_agct.orange_juice") ?
                    new CommodityItem(Currency.ORANGE_JUICE, R.string.POUND_QUANTITY_UNIT, R.string.NYBOT_STOCK_CODE) :
            symbol.equals("commo_agct.sugar") ?
                    new CommodityItem(Currency.SUGAR, R.string.POUND_QUANTITY_UNIT, R.string.NYBOT_STOCK_CODE) :
            null;
        //@formatter:on
    }

    /**
     * Passes the prefix on together with the shared no-icon drawable and the agriculture group
     * title; the UTC zone and 0.05 are fixed by CommoditySource for every commodity group.
     */
    public AgricultureSource(String baseIdPrefix) {
        super(baseIdPrefix, R.drawable.asset_no_icon, R.string.AGRICULTURE_GROUP_TITLE);
    }
}
