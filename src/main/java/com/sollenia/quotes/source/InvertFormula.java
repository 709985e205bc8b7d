/*
 * Builds a synthetic quote as the reciprocal of a single source symbol. evaluateQuote inverts the
 * latest value and previous close while keeping the source's timestamps, and evaluateSeries
 * inverts every open, close, high and low value over the same periods. Both return null when the
 * symbol is absent from the input map.
 */
package com.sollenia.quotes.source;

import com.sollenia.quotes.db.QuoteData;
import com.sollenia.quotes.db.QuoteHist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Provides instructions to invert quote.
 */
public final class InvertFormula implements Formula {
    /**
     * Single-element symbol list, created on the first getSymbols call and reused after that.
     */
    private final Lazy<List<String>> symbolsLazy;
    /**
     * Identifier of the quote to invert.
     */
    private final String symbol;

    public InvertFormula(String symbol) {
        this.symbol = symbol;

        this.symbolsLazy = LazyKt.lazy(new Function0<List<String>>() {
            @Override
            public List<String> invoke() {
                return CollectionsKt.listOf(getSymbol());
            }
        });
    }

    @Override
    public List<String> getSymbols() {
        return symbolsLazy.getValue();
    }

    @Override
    public QuoteData evaluateQuote(Map<String, QuoteData> quotes) {
        // preconditions
        QuoteData source = quotes.get(symbol);
        // Each price becomes 1/x, so 2.0 becomes 0.5; a zero price gives infinity in double
        // arithmetic rather than an exception.
        return source != null
                ? new QuoteData(
                "calc",
                1 / source.getLast(),
                source.getTime(),
                1 / source.getClosePrev(),
                source.getLastSync()
        )
                : null;
    }

    /**
     * Open and close arrays must be present, as their lengths are read directly; only high and low
     * are checked for null.
     */
    @Override
    public QuoteHist evaluateSeries(Map<String, QuoteHist> quoteHist) {
        // preconditions
        QuoteHist source = quoteHist.get(symbol);
        if (source == null) return null;

        // Open and close are inverted element by element, keeping their order so each value stays
        // aligned with its period.
        double[] openList = source.getOpenList();
        Collection<Double> open = new ArrayList<>(openList.length);
        for (double value : openList) {
            open.add(1 / value);
        }

        double[] closeList = source.getCloseList();
        Collection<Double> close = new ArrayList<>(closeList.length);
        for (double value : closeList) {
            close.add(1 / value);
        }

        // A missing high or low series stays null instead of becoming an empty array.
        double[] highList = source.getHighList();
        double[] high;
        if (highList != null) {
            Collection<Double> inverted = new ArrayList<>(highList.length);
            for (double value : highList) {
                inverted.add(1 / value);
            }
            high = CollectionsKt.toDoubleArray(inverted);
        } else {
            high = null;
        }

        double[] lowList = source.getLowList();
        double[] low;
        if (lowList != null) {
            Collection<Double> inverted = new ArrayList<>(lowList.length);
            for (double value : lowList) {
                inverted.add(1 / value);
            }
            low = CollectionsKt.toDoubleArray(inverted);
        } else {
            low = null;
        }

        // The period array is passed on unchanged, since inversion does not move any point in
        // time.
        return new QuoteHist(
                "calc",
                source.getPeriodList(),
                CollectionsKt.toDoubleArray(open),
                CollectionsKt.toDoubleArray(close),
                // 1/x turns the lowest value into the highest, so the inverted lows are the highs.
                low,
                high
        );
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Two instances are equal when their symbols are equal, both null included.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof InvertFormula)) return false;

        InvertFormula formula = (InvertFormula) other;
        return Intrinsics.areEqual(symbol, formula.symbol);
    }

    @Override
    public int hashCode() {
        return symbol != null ? symbol.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "InvertFormula(" +
                "symbol=" + symbol +
                ")";
    }
}
