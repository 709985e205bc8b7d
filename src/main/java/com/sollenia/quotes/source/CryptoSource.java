/*
 * Supplies thirteen cryptocurrency quotes priced in USD. createQuote resolves each app id twice:
 * once to the bitfinex.-prefixed id given to NoFormula and once to the base Currency. Both chains
 * test the same thirteen symbols, and an unknown symbol gives null.
 */
package com.sollenia.quotes.source;

import com.sollenia.quotes.R;

import java.util.List;

public final class CryptoSource extends QuoteSource {

    public CryptoSource(String baseIdPrefix) {
        // Uses the same zero UTC offset as the commodity groups, with the asset_btc drawable as
        // the group icon and 0.1 as the fifth argument.
        super(baseIdPrefix, R.drawable.asset_btc, R.string.CRYPTO_SOURCE_TITLE, org.joda.time.DateTimeZone.forOffsetHours(0), 0.1);
    }

    @Override
    public List<String> getQuoteIds() {
        return kotlin.collections.CollectionsKt.listOf(
                "crypto.BTCUSD", "crypto.ETHUSD", "crypto.LTCUSD", "crypto.XRPUSD",
                "crypto.EOSUSD", "crypto.BCHUSD", "crypto.NEOUSD", "crypto.IOTAUSD",
                "crypto.ETCUSD", "crypto.DASHUSD", "crypto.XMRUSD", "crypto.ZECUSD",
                "crypto.XLMUSD"
        );
    }

    @Override
    protected Quote createQuote(String symbol) {
        // Mostly swaps the crypto. prefix for bitfinex.; "crypto.ETHUSD" gives "bitfinex.ETHUSD".
        // The exception is IOTAUSD, which maps to "bitfinex.MIOTAUSD" and is the only quote built
        // with quantity 1000000 instead of 1.
        final String baseId = //@formatter:off
                symbol.equals("crypto.BCHUSD") ? "bitfinex.BCHUSD" :
                symbol.equals("crypto.BTCUSD") ? "bitfinex.BTCUSD" :
                symbol.equals("crypto.DASHUSD") ? "bitfinex.DASHUSD" :
                symbol.equals("crypto.EOSUSD") ? "bitfinex.EOSUSD" :
                symbol.equals("crypto.ETCUSD") ? "bitfinex.ETCUSD" :
                symbol.equals("crypto.ETHUSD") ? "bitfinex.ETHUSD" :
                symbol.equals("crypto.IOTAUSD") ? "bitfinex.MIOTAUSD" :
                symbol.equals("crypto.LTCUSD") ? "bitfinex.LTCUSD" :
                symbol.equals("crypto.NEOUSD") ? "bitfinex.NEOUSD" :
                symbol.equals("crypto.XLMUSD") ? "bitfinex.XLMUSD" :
                symbol.equals("crypto.XMRUSD") ? "bitfinex.XMRUSD" :
                symbol.equals("crypto.XRPUSD") ? "bitfinex.XRPUSD" :
                symbol.equals("crypto.ZECUSD") ? "bitfinex.ZECUSD" :
                null;
                //@formatter:on
        final Currency base = //@formatter:off
                symbol.equals("crypto.BCHUSD") ? Currency.BCH :
                symbol.equals("crypto.BTCUSD") ? Currency.BTC :
                symbol.equals("crypto.DASHUSD") ? Currency.DASH :
                symbol.equals("crypto.EOSUSD") ? Currency.EOS :
                symbol.equals("crypto.ETCUSD") ? Currency.ETC :
                symbol.equals("crypto.ETHUSD") ? Currency.ETH :
                symbol.equals("crypto.IOTAUSD") ? Currency.IOTA :
                symbol.equals("crypto.LTCUSD") ? Currency.LTC :
                symbol.equals("crypto.NEOUSD") ? Currency.NEO :
                symbol.equals("crypto.XLMUSD") ? Currency.XLM :
                symbol.equals("crypto.XMRUSD") ? Currency.XMR :
                symbol.equals("crypto.XRPUSD") ? Currency.XRP :
                symbol.equals("crypto.ZECUSD") ? Currency.ZEC :
                null;
                //@formatter:on
        if (base == null) {
            // Both chains list the same symbols, so a null base implies a null baseId, and
            // checking base alone covers both. A new coin needs a branch in both chains, or it
            // gets a null formula id or no quote.
            return null;
        }
        // The last two parameters take their default values
        return new Quote(symbol, base, Currency.USD, symbol.equals("crypto.IOTAUSD") ? 1000000 : 1,
                new NoFormula(baseId), this, null, null);
    }
}
