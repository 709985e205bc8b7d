/*
 * Builds a synthetic quote as the ratio of two source symbols, numerator over denominator.
 * getSymbols reports both symbols so a caller knows which inputs to collect. evaluateQuote divides
 * the latest values, and evaluateSeries divides two histories point by point where their periods
 * match. Either evaluation returns null when either symbol is absent from the input map.
 */
package com.sollenia.quotes.source;

import com.sollenia.quotes.db.QuoteData;
import com.sollenia.quotes.db.QuoteHist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Provides instructions to calculate complex quote.
 */
public final class ComplexFormula implements Formula {
    /**
     * Holds the two-element symbol list, created once on the first getSymbols call.
     */
    private final Lazy<List<String>> symbolsLazy;
    /**
     * Numerator quote identifier.
     */
    private final String numerator;
    /**
     * Denominator quote identifier.
     */
    private final String denominator;

    public ComplexFormula(String numerator, String denominator) {
        this.numerator = numerator;
        this.denominator = denominator;

        this.symbolsLazy = LazyKt.lazy(new Function0<List<String>>() {
            @Override
            public List<String> invoke() {
                return CollectionsKt.listOf(new String[]{getNumerator(), getDenominator()});
            }
        });
    }

    @Override
    public List<String> getSymbols() {
        return symbolsLazy.getValue();
    }

    /**
     * Divides the numerator's last value and previous close by the denominator's and takes the
     * later of each timestamp; in double arithmetic a zero denominator gives infinity or NaN
     * rather than an exception.
     */
    @Override
    public QuoteData evaluateQuote(Map<String, QuoteData> quotes) {
        // preconditions
        QuoteData numData = quotes.get(numerator);
        if (numData == null) return null;

        QuoteData denData = quotes.get(denominator);
        if (denData == null) return null;

        // computation
        return new QuoteData(
                "calc",
                numData.getLast() / denData.getLast(),
                Math.max(numData.getTime(), denData.getTime()),
                numData.getClosePrev() / denData.getClosePrev(),
                Math.max(numData.getLastSync(), denData.getLastSync())
        );
    }

    @Override
    public QuoteHist evaluateSeries(Map<String, QuoteHist> quoteHist) {
        // preconditions
        QuoteHist numHist = quoteHist.get(numerator);
        if (numHist == null) return null;

        QuoteHist denHist = quoteHist.get(denominator);
        if (denHist == null) return null;

        // intermediate lists
        List<Long> time = new ArrayList<>();
        List<Double> open = new ArrayList<>();
        List<Double> close = new ArrayList<>();
        // High and low are produced only when both histories carry them; otherwise the result has
        // null for that series.
        List<Double> high = numHist.getHighList() != null && denHist.getHighList() != null
                ? new ArrayList<>()
                : null;
        List<Double> low = numHist.getLowList() != null && denHist.getLowList() != null
                ? new ArrayList<>()
                : null;

        // extract values from both quotes
        int i = 0;
        int j = 0;
        // Merge-joins the two period arrays, which must both be ascending: the side with the
        // smaller period advances, and only equal periods produce a point. For example, numerator
        // periods [1, 2, 4] and denominator periods [2, 3, 4] yield points at 2 and 4.
        while (i < numHist.getPeriodList().length && j < denHist.getPeriodList().length) {
            if (denHist.getPeriodList()[j] > numHist.getPeriodList()[i]) {  //skip numerator value
                i++;
            } else if (numHist.getPeriodList()[i] > denHist.getPeriodList()[j]) {  //skip denominator value
                j++;
            } else {    //ratio numerator values on denominator ones
                time.add(numHist.getPeriodList()[i]);
                // Index i addresses every numerator array and j every denominator array, so each
                // history's value arrays must line up with its period array.
                open.add(numHist.getOpenList()[i] / denHist.getOpenList()[j]);
                close.add(numHist.getCloseList()[i] / denHist.getCloseList()[j]);

                if (high != null) {
                    high.add(numHist.getHighList()[i] / denHist.getHighList()[j]);
                }

                if (low != null) {
                    low.add(numHist.getLowList()[i] / denHist.getLowList()[j]);
                }

                // Both indices advance after a match, so duplicate periods on one side are paired
                // only once; numerator [2, 2] against denominator [2] gives a single point.
                i++;
                j++;
            }
        }

        //compose result
        return new QuoteHist(
                "calc",
                CollectionsKt.toLongArray(time),
                CollectionsKt.toDoubleArray(open),
                CollectionsKt.toDoubleArray(close),
                high != null ? CollectionsKt.toDoubleArray(high) : null,
                low != null ? CollectionsKt.toDoubleArray(low) : null
        );
    }

    public String getNumerator() {
        return numerator;
    }

    public String getDenominator() {
        return denominator;
    }

    /**
     * Equality and hash code use only the two symbols, each of which may be null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ComplexFormula)) return false;

        ComplexFormula formula = (ComplexFormula) other;
        return Intrinsics.areEqual(numerator, formula.numerator) &&
                Intrinsics.areEqual(denominator, formula.denominator);
    }

    @Override
    public int hashCode() {
        int result = numerator != null ? numerator.hashCode() : 0;
        result = 31 * result + (denominator != null ? denominator.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ComplexFormula(" +
                "numerator=" + numerator +
                ", denominator=" + denominator +
                ")";
    }
}
