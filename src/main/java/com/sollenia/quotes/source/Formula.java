package com.sollenia.quotes.source;

import com.sollenia.quotes.db.QuoteData;
import com.sollenia.quotes.db.QuoteHist;

import java.util.List;
import java.util.Map;

/**
 * Provides instructions to calculate quote from source quotes.
 */
public interface Formula {
    /**
     * Symbols the formula reads.
     */
    List<String> getSymbols();

    /**
     * Calculate quote from available quotes.
     *
     * @param quotes available symbols, quotes to be gathered from the map
     * @return quote if possible, otherwise null
     */
    QuoteData evaluateQuote(Map<String, QuoteData> quotes);

    /**
     * Calculate complex price series.
     *
     * @param quoteHist available series, the map's keys are symbols
     * @return series of complex prices if possible, otherwise null
     */
    QuoteHist evaluateSeries(Map<String, QuoteHist> quoteHist);
}
