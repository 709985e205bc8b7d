/*
 * Supplies ruble exchange-rate quotes for five currencies. The constructor passes QuoteSource an
 * icon, a title string, the Europe/Moscow zone and 0.02. createQuote builds each Quote with the
 * listed currency second and RUB third, the reverse of the ECB placement.
 */
package com.sollenia.quotes.source;

import com.sollenia.quotes.R;
import kotlin.jvm.functions.Function1;

import java.util.Arrays;
import java.util.List;

public final class MoexSource extends QuoteSource {

    public MoexSource(String id) {
        super(id,
                R.drawable.group_moex,
                R.string.MOEX_SOURCE_TITLE,
                org.joda.time.DateTimeZone.forID("Europe/Moscow"),
                0.02);
    }

    @Override
    public List<String> getQuoteIds() {
        return Arrays.asList(
                "moex.USDRUB",
                "moex.EURRUB",
                "moex.CNYRUB",
                "moex.GPBRUB",
                "moex.CHFRUB"
        );
    }

    /**
     * The id "moex.GPBRUB" maps to Currency.GBP, so the case label must keep that exact spelling
     * to match getQuoteIds. Unknown ids return null.
     */
    protected Quote createQuote(String symbol) {
        Function1<Currency, Quote> factory = new Function1<Currency, Quote>() {
            @Override
            public Quote invoke(Currency from) {
                return new Quote(symbol, from, Currency.RUB, 1, new NoFormula(symbol),
                        MoexSource.this);
            }
        };
        switch (symbol) {
            case "moex.GPBRUB":
                return factory.invoke(Currency.GBP);
            case "moex.USDRUB":
                return factory.invoke(Currency.USD);
            case "moex.CHFRUB":
                return factory.invoke(Currency.CHF);
            case "moex.CNYRUB":
                return factory.invoke(Currency.CNY);
            case "moex.EURRUB":
                return factory.invoke(Currency.EUR);
            default:
                return null;
        }
    }
}
