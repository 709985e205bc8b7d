/*
 * Passes a raw source quote through unchanged: its only symbol is the one it was built with, and
 * both evaluations return whatever the input map holds for that symbol, or null when it is absent.
 */
package com.sollenia.quotes.source;

import com.sollenia.quotes.db.QuoteData;
import com.sollenia.quotes.db.QuoteHist;

import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * No-op formula.
 */
public final class NoFormula implements Formula {
    /**
     * Single-element symbol list, created on the first getSymbols call and reused afterwards.
     */
    private final Lazy<List<String>> symbolsLazy;
    /**
     * Raw quote identifier.
     */
    private final String symbol;

    public NoFormula(String symbol) {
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
        // No new QuoteData is built here; the caller gets the very object stored in the map.
        return quotes.get(symbol);
    }

    @Override
    public QuoteHist evaluateSeries(Map<String, QuoteHist> quoteHist) {
        return quoteHist.get(symbol);
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Equality and hash code depend only on the symbol, which may be null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NoFormula)) return false;

        NoFormula formula = (NoFormula) other;
        return Intrinsics.areEqual(symbol, formula.symbol);
    }

    @Override
    public int hashCode() {
        return symbol != null ? symbol.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "NoFormula(" +
                "symbol=" + symbol +
                ")";
    }
}
