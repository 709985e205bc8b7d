/*
 * Simulates a demo quote source whose prices cycle through small fixed tables. createQuote maps
 * the three fake ids to Quotes from USD, EUR or CNY into RUB, and the formatter subclass marks
 * their names as fake. Companion.sampleAt reads a price table as one sample per time step,
 * repeating forever, interpolating between neighbours and treating null entries as gaps.
 * addFakeQuotes samples the tables at the current time with a 60000 ms step and appends the
 * results as QuoteData to a copy of the given list.
 */
package com.sollenia.quotes.source;

import android.content.Context;

import com.sollenia.quotes.R;
import com.sollenia.quotes.db.QuoteData;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class FakeSource extends QuoteSource {

    /**
     * A null entry is a gap: while the cycle is in that slot, sampleAt holds the last earlier
     * value instead of interpolating.
     */
    private static final Double[] ALPHA_PRICES = {
            null,
            100.,
            102.,
            103.,
    };
    private static final Double[] BETA_PRICES = {
            100.,
            100.,
            102.,
            102.,
    };
    /**
     * With one entry, the current and next index are both 0, so sampleAt always returns 73.640 at
     * the requested time.
     */
    private static final Double[] GAMMA_PRICES = {
            73.640,
    };

    public FakeSource(String sourceId) {
        super(sourceId,
                R.drawable.asset_no_icon,
                R.string.FAKE_SOURCE_TITLE,
                org.joda.time.DateTimeZone.forID("Europe/Moscow"),
                0.01
                );
    }

    public static final Double[] getAlphaPrices() {
        return ALPHA_PRICES;
    }

    public static final Double[] getBetaPrices() {
        return BETA_PRICES;
    }

    public static final Double[] getGammaPrices() {
        return GAMMA_PRICES;
    }

    @Override
    public List<String> getQuoteIds() {
        return Arrays.asList(
                "fake.ALPHA",
                "fake.BETA",
                "fake.GAMMA"
        );
    }

    @Override
    protected Quote createQuote(String symbol) {
        Function1<Currency, Quote> factory = new Function1<Currency, Quote>() {
            @Override
            public Quote invoke(Currency from) {
                return new Quote(symbol, from, Currency.RUB,1,
                        new NoFormula(symbol), FakeSource.this);
            }
        };
        switch (symbol) {
            case "fake.ALPHA":
                return factory.invoke(Currency.USD);
            case "fake.BETA":
                return factory.invoke(Currency.EUR);
            case "fake.GAMMA":
                return factory.invoke(Currency.CNY);
            default:
                return null;
        }
    }

    @Override
    public FakeQuoteFormatter createFormatter(Context context) {
        return new FakeQuoteFormatter(context, this);
    }

    public static final class FakeData {
        private final long time;
        private final double value;

        public FakeData(double value, long time) {
            this.value = value;
            this.time = time;
        }

        public final long getTime() {
            return time;
        }

        public final double getValue() {
            return value;
        }

        /**
         * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
         * the doubleToLongBits used in hashCode.
         */
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof FakeData) {
                    FakeData that = (FakeData)other;
                    if (Double.compare(this.value, that.value) == 0 && this.time == that.time) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        public int hashCode() {
            long bits = Double.doubleToLongBits(this.value);
            int result = (int)(bits ^ bits >>> 32);
            bits = this.time;
            return result * 31 + (int)(bits ^ bits >>> 32);
        }

        public String toString() {
            return "FakeData(value=" + this.value + ", time=" + this.time + ')';
        }
    }


    public static final class Companion {
        private Companion() {

        }

        /**
         * Example for ALPHA with a step of 60000 at time 90000: fromIndex is 1 % 4 = 1 and
         * sampleAlpha is 30000 / 60000 = 0.5, so the value is 100 + (102 - 100) * 0.5 = 101 at
         * time 90000. BETA has no nulls, so it always interpolates, including the wrap from index
         * 3 back to index 0.
         */
        public final FakeSource.FakeData sampleAt(Double[] prices, long sampleTimeMillis, long time) {
            int fromIndex = (int)(time / sampleTimeMillis) % prices.length;
            double sampleAlpha = (double)(time % sampleTimeMillis) / (double)sampleTimeMillis;
            Double fromValue = prices[fromIndex];
            Double toValue = prices[(fromIndex + 1) % prices.length];
            if (fromValue != null && toValue != null) {
                return new FakeData((toValue - fromValue) * sampleAlpha + fromValue, time);
            }
            // No next sample: keep the latest known value and report the time it was set
            long timespan = 0L;
            double value;
            // Here the next entry is null but this one is set, so timespan stays 0 and the
            // reported time is the start of this slot. ALPHA at time 200000: fromIndex 3,
            // sampleAlpha 1/3, value 103, time 200000 - 20000 = 180000.
            if (fromValue != null) {
                value = fromValue;
            } else if (fromIndex == 0) {
                // Slot 0 is a gap, so the code searches backward from the table's end for the last
                // set entry, which the cycle passed just before wrapping.
                int lastIndex = -1;
                for (int i = prices.length - 1; i >= 0; i--) {
                    if (prices[i] != null) {
                        lastIndex = i;
                        break;
                    }
                }
                // ALPHA at time 255000: fromIndex 0, sampleAlpha 0.25, lastIndex 3, and timespan
                // 60000 * (4 - 3) = 60000. The result is 103 at 255000 - (15000 + 60000) = 180000,
                // the start of slot 3 in the previous cycle.
                timespan = (int) sampleTimeMillis * (prices.length - lastIndex % prices.length);
                value = prices[lastIndex];
            } else {
                // For a gap after slot 0, the code walks back to the nearest set entry and adds
                // one step per skipped slot. If no entry is set down to index 0, the value stays
                // 0.0 and timespan stays 0.
                value = 0.0D;
                for (int i = fromIndex; i >= 0; i--) {
                    if (prices[i] != null) {
                        timespan = (int) sampleTimeMillis * (fromIndex - i);
                        value = prices[i];
                        break;
                    }
                }
            }
            return new FakeData(value, time - (long)((double)sampleTimeMillis * sampleAlpha + (double)timespan));
        }

        public final List<QuoteData> addFakeQuotes(List<QuoteData> quotes, Collection<String> ids) {
            // Read once, so every quote sampled in this call shares one sample time and one
            // trailing timestamp.
            long now = System.currentTimeMillis();
            Collection<QuoteData> clipboard = new ArrayList<>();

            for (String id : ids) {
                // Ids that match no fake case are skipped, and a repeated id adds another entry.
                switch (id) {
                    case "fake.ALPHA":
                        FakeData fakeDataALPHA = sampleAt(FakeSource.getAlphaPrices(), 60000L, now);
                        clipboard.add(new QuoteData("fake.ALPHA", fakeDataALPHA.getValue(), fakeDataALPHA.getTime(), 100., now));
                        break;
                    case "fake.GAMMA":
                        FakeData fakeDataGAMMA = sampleAt(FakeSource.getGammaPrices(), 60000L, now);
                        clipboard.add(new QuoteData("fake.GAMMA", fakeDataGAMMA.getValue(), fakeDataGAMMA.getTime(), 72.815, now));
                        break;
                    case "fake.BETA":
                        FakeData fakeDataBETA = sampleAt(FakeSource.getBetaPrices(), 60000L, now);
                        clipboard.add(new QuoteData("fake.BETA", fakeDataBETA.getValue(), fakeDataBETA.getTime(), 100., now));
                }
            }

            // When nothing was added, the caller's list is returned as is. Otherwise a new list
            // holds the original entries followed by the samples, and the input list is not
            // modified.
            if (!clipboard.isEmpty()) {
                List<QuoteData> result = new ArrayList<>(quotes);
                result.addAll(clipboard);
                return result;
            } else {
                return quotes;
            }
        }
    }

    public static final class FakeQuoteFormatter extends QuoteFormatter {

        public FakeQuoteFormatter(Context context, QuoteSource source) {
            // Passes false for both flags, unlike EcbSource, which passes true for both.
            super(context, source, false, false);
        }

        @Override
        protected String getSourceName() {
            return "Fake";
        }

        @Override
        public String getDisplayName(Quote quote) {
            // Appends " (fake)" to whatever name the base formatter builds.
            return super.getDisplayName(quote) + " (fake)";
        }
    }

    /**
     * Created once here, with a private constructor, and used to reach the sampling helpers.
     */
    public static final Companion Companion = new Companion();
}
