/*
 * Supplies euro exchange-rate quotes. The constructor gives QuoteSource an icon, a title string,
 * the CET time zone and the value 0.02. getQuoteIds lists 32 ids, and createQuote turns each of
 * them into a Quote with EUR as the second constructor argument and the matching currency as the
 * third. Every id in getQuoteIds has a case in createQuote, so the two lists must be edited
 * together: an id added to only one of them either yields a null Quote or is never offered.
 */
package com.sollenia.quotes.source;

import android.content.Context;

import com.sollenia.quotes.R;
import kotlin.jvm.functions.Function1;

import java.util.Arrays;
import java.util.List;

public final class EcbSource extends QuoteSource {

    /**
     * The id is passed through unchanged and every other base-class setting is a constant, so
     * instances differ only by id.
     */
    public EcbSource(String id) {
        super(id,
                R.drawable.group_ecb,
                R.string.ECB_SOURCE_TITLE,
                org.joda.time.DateTimeZone.forID("CET"),
                0.02);
    }

    @Override
    public QuoteFormatter createFormatter(Context context) {
        // Both flags are fixed for every ECB quote. FakeQuoteFormatter instead passes
        // false for both.
        return new QuoteFormatter(context, this, true, true);
    }

    /**
     * Arrays.asList builds a new fixed-size list on each call, so callers cannot add or remove
     * ids. Its order is the order shown here, not the alphabetical order of the switch below.
     */
    @Override
    public List<String> getQuoteIds() {
        return Arrays.asList(
                "ecb.EURUSD",
                "ecb.EURJPY",
                "ecb.EURBGN",
                "ecb.EURCZK",
                "ecb.EURDKK",
                "ecb.EURGBP",
                "ecb.EURHUF",
                "ecb.EURPLN",
                "ecb.EURRON",
                "ecb.EURSEK",
                "ecb.EURCHF",
                "ecb.EURISK",
                "ecb.EURNOK",
                "ecb.EURHRK",
                "ecb.EURRUB",
                "ecb.EURTRY",
                "ecb.EURAUD",
                "ecb.EURBRL",
                "ecb.EURCAD",
                "ecb.EURCNY",
                "ecb.EURHKD",
                "ecb.EURIDR",
                "ecb.EURILS",
                "ecb.EURINR",
                "ecb.EURKRW",
                "ecb.EURMXN",
                "ecb.EURMYR",
                "ecb.EURNZD",
                "ecb.EURPHP",
                "ecb.EURSGD",
                "ecb.EURTHB",
                "ecb.EURZAR"
        );
    }


    protected Quote createQuote(String symbol) {
        // The anonymous Function1 captures symbol and EcbSource.this, so each case only has to
        // name a currency. For "ecb.EURJPY" it builds Quote("ecb.EURJPY", EUR, JPY, 1,
        // NoFormula("ecb.EURJPY"), this).
        Function1<Currency, Quote> factory = new Function1<Currency, Quote>() {
            @Override
            public Quote invoke(Currency from) {
                return new Quote(symbol, Currency.EUR, from,1, new NoFormula(symbol), EcbSource.this);
            }
        };

        // A String switch compares with equals, so an id must match exactly, including the "ecb."
        // prefix and letter case. A null symbol throws NullPointerException here.
        switch (symbol) {
            case "ecb.EURAUD":
                return factory.invoke(Currency.AUD);
            case "ecb.EURBGN":
                return factory.invoke(Currency.BGN);
            case "ecb.EURBRL":
                return factory.invoke(Currency.BRL);
            case "ecb.EURCAD":
                return factory.invoke(Currency.CAD);
            case "ecb.EURCHF":
                return factory.invoke(Currency.CHF);
            case "ecb.EURCNY":
                return factory.invoke(Currency.CNY);
            case "ecb.EURCZK":
                return factory.invoke(Currency.CZK);
            case "ecb.EURDKK":
                return factory.invoke(Currency.DKK);
            case "ecb.EURGBP":
                return factory.invoke(Currency.GBP);
            case "ecb.EURHKD":
                return factory.invoke(Currency.HKD);
            case "ecb.EURHRK":
                return factory.invoke(Currency.HRK);
            case "ecb.EURHUF":
                return factory.invoke(Currency.HUF);
            case "ecb.EURIDR":
                return factory.invoke(Currency.IDR);
            case "ecb.EURILS":
                return factory.invoke(Currency.ILS);
            case "ecb.EURINR":
                return factory.invoke(Currency.INR);
            case "ecb.EURISK":
                return factory.invoke(Currency.ISK);
            case "ecb.EURJPY":
                return factory.invoke(Currency.JPY);
            case "ecb.EURKRW":
                return factory.invoke(Currency.KRW);
            case "ecb.EURMXN":
                return factory.invoke(Currency.MXN);
            case "ecb.EURMYR":
                return factory.invoke(Currency.MYR);
            case "ecb.EURNOK":
                return factory.invoke(Currency.NOK);
            case "ecb.EURNZD":
                return factory.invoke(Currency.NZD);
            case "ecb.EURPHP":
                return factory.invoke(Currency.PHP);
            case "ecb.EURPLN":
                return factory.invoke(Currency.PLN);
            case "ecb.EURRON":
                return factory.invoke(Currency.RON);
            case "ecb.EURRUB":
                return factory.invoke(Currency.RUB);
            case "ecb.EURSEK":
                return factory.invoke(Currency.SEK);
            case "ecb.EURSGD":
                return factory.invoke(Currency.SGD);
            case "ecb.EURTHB":
                return factory.invoke(Currency.THB);
            case "ecb.EURTRY":
                return factory.invoke(Currency.TRY);
            case "ecb.EURUSD":
                return factory.invoke(Currency.USD);
            case "ecb.EURZAR":
                return factory.invoke(Currency.ZAR);
            // Any id not listed here, such as one from another source, yields null, which callers
            // must handle.
            default:
                return null;
        }
    }
}
