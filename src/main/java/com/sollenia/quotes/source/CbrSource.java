/*
 * Supplies the ruble exchange-rate group: each of the 34 ids names one foreign currency priced in
 * RUB. createQuote maps an id to its base Currency and wraps it in a Quote whose NoFormula key is
 * the symbol itself. createFormatter returns a formatter that appends a localized suffix to every
 * display name. Each formatter reads that suffix from string resources lazily, once, through
 * TitleSuffixLoader.
 */
package com.sollenia.quotes.source;

import android.content.Context;

import com.sollenia.quotes.R;

import java.util.List;

public final class CbrSource extends QuoteSource {

    public CbrSource(String baseIdPrefix) {
        // Unlike the commodity and crypto sources, which pass a fixed zero UTC offset, this one
        // uses the Europe/Moscow zone id, so Joda applies that region's rules; 0.02 is the fifth
        // constructor argument.
        super(baseIdPrefix, R.drawable.group_cbr, R.string.CBR_SOURCE_TITLE, org.joda.time.DateTimeZone.forID("Europe/Moscow"), 0.02);
    }

    @Override
    public List<String> getQuoteIds() {
        return kotlin.collections.CollectionsKt.listOf(
                "cbr.USDRUB", "cbr.EURRUB", "cbr.CNYRUB", "cbr.GBPRUB", "cbr.AUDRUB",
                "cbr.AZNRUB", "cbr.AMDRUB", "cbr.BYNRUB", "cbr.BGNRUB", "cbr.BRLRUB",
                "cbr.HUFRUB", "cbr.HKDRUB", "cbr.DKKRUB", "cbr.INRRUB", "cbr.KZTRUB",
                "cbr.CADRUB", "cbr.KGSRUB", "cbr.MDLRUB", "cbr.NOKRUB", "cbr.PLNRUB",
                "cbr.RONRUB", "cbr.XDRRUB", "cbr.SGDRUB", "cbr.TJSRUB", "cbr.TRYRUB",
                "cbr.TMTRUB", "cbr.UZSRUB", "cbr.UAHRUB", "cbr.CZKRUB", "cbr.SEKRUB",
                "cbr.CHFRUB", "cbr.ZARRUB", "cbr.KRWRUB", "cbr.JPYRUB"
        );
    }

    @Override
    protected Quote createQuote(String symbol) {
        // Branches are sorted by currency code while getQuoteIds is not, so adding a currency
        // means editing both lists. For example, "cbr.XDRRUB" maps to XDR, and any symbol outside
        // the 34 gives null.
        final Currency base = //@formatter:off
                symbol.equals("cbr.AUDRUB") ? Currency.AUD :
                symbol.equals("cbr.AZNRUB") ? Currency.AZN :
                symbol.equals("cbr.AMDRUB") ? Currency.AMD :
                symbol.equals("cbr.BGNRUB") ? Currency.BGN :
                symbol.equals("cbr.BRLRUB") ? Currency.BRL :
                symbol.equals("cbr.BYNRUB") ? Currency.BYN :
                symbol.equals("cbr.CADRUB") ? Currency.CAD :
                symbol.equals("cbr.CHFRUB") ? Currency.CHF :
                symbol.equals("cbr.CNYRUB") ? Currency.CNY :
                symbol.equals("cbr.CZKRUB") ? Currency.CZK :
                symbol.equals("cbr.DKKRUB") ? Currency.DKK :
                symbol.equals("cbr.EURRUB") ? Currency.EUR :
                symbol.equals("cbr.GBPRUB") ? Currency.GBP :
                symbol.equals("cbr.HKDRUB") ? Currency.HKD :
                symbol.equals("cbr.HUFRUB") ? Currency.HUF :
                symbol.equals("cbr.INRRUB") ? Currency.INR :
                symbol.equals("cbr.JPYRUB") ? Currency.JPY :
                symbol.equals("cbr.KGSRUB") ? Currency.KGS :
                symbol.equals("cbr.KRWRUB") ? Currency.KRW :
                symbol.equals("cbr.KZTRUB") ? Currency.KZT :
                symbol.equals("cbr.MDLRUB") ? Currency.MDL :
                symbol.equals("cbr.NOKRUB") ? Currency.NOK :
                symbol.equals("cbr.PLNRUB") ? Currency.PLN :
                symbol.equals("cbr.RONRUB") ? Currency.RON :
                symbol.equals("cbr.SEKRUB") ? Currency.SEK :
                symbol.equals("cbr.SGDRUB") ? Currency.SGD :
                symbol.equals("cbr.TJSRUB") ? Currency.TJS :
                symbol.equals("cbr.TMTRUB") ? Currency.TMT :
                symbol.equals("cbr.TRYRUB") ? Currency.TRY :
                symbol.equals("cbr.UAHRUB") ? Currency.UAH :
                symbol.equals("cbr.USDRUB") ? Currency.USD :
                symbol.equals("cbr.UZSRUB") ? Currency.UZS :
                symbol.equals("cbr.XDRRUB") ? Currency.XDR :
                symbol.equals("cbr.ZARRUB") ? Currency.ZAR :
                null;
                //@formatter:on
        if (base == null) {
            // An unknown symbol produces no quote instead of throwing, so callers of createQuote
            // have to handle null.
            return null;
        }
        // The last two parameters take their default values
        return new Quote(symbol, base, Currency.RUB, 1, new NoFormula(symbol), this, null, null);
    }

    @Override
    public QuoteFormatter createFormatter(Context context) {
        // Each call builds a new formatter, so the lazily loaded suffix is cached per formatter
        // instance and is read again for every new one.
        return new CbrQuoteFormatter(context, this);
    }

    /**
     * Passes true and false as the two flags to QuoteFormatter and changes only the display name.
     */
    static final class CbrQuoteFormatter extends QuoteFormatter {

        public CbrQuoteFormatter(Context context, QuoteSource quoteSource) {
            super(context, quoteSource, true, false);
            // kotlin.LazyKt.lazy without a mode argument is synchronized, so the suffix resource
            // is read at most once even if several threads ask for it first.
            suffix = kotlin.LazyKt.lazy(new TitleSuffixLoader(context));
        }

        private final kotlin.Lazy suffix;

        /**
         * The cast is needed because the raw Lazy returns Object; the first call runs
         * TitleSuffixLoader.invoke, and later calls reuse the stored string.
         */
        private String getSuffix() { return (String) suffix.getValue(); }

        @Override
        public String getDisplayName(Quote quote) {
            // Plain concatenation with no separator, so any space before the suffix has to be part
            // of the resource string itself.
            return super.getDisplayName(quote) + getSuffix();
        }
    }
}
