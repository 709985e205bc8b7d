package com.sollenia.quotes.db;

import androidx.lifecycle.LiveData;

import com.sollenia.quotes.util.LogTag;

import g.w;
import g.y.h_2;

import java.util.List;

/**
 * Public methods wrap the protected abstract queries, so callers never reach those queries
 * directly.
 */
public abstract class QuoteDao {
    protected abstract LiveData<List<QuoteData>> queryQuotesLive();

    public final LiveData<List<QuoteData>> observeQuotes() {
        System.nanoTime();
        return queryQuotesLive();
    }

    protected abstract List<QuoteData> queryQuotes();

    public final List<QuoteData> getQuotes() {
        System.nanoTime();
        return queryQuotes();
    }

    /**
     * replaceSymbols takes a List, so the Iterable is turned into one first.
     */
    public final void setSymbols(Iterable<String> symbols) {
        System.nanoTime();
        replaceSymbols(h_2.L(symbols));
        w unit = w.a;
    }

    protected abstract void replaceSymbols(List<String> list);

    protected abstract void upsertQuotes(List<QuoteData> list);

    public final void saveQuotes(List<QuoteData> quotes) {
        System.nanoTime();
        upsertQuotes(quotes);
    }

    private static final LogTag log = new LogTag(QuoteDao.class);
}
