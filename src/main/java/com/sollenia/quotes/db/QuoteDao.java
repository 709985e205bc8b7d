/*
 * Gives callers final methods over stored quotes. Each one forwards to a single protected abstract
 * query or write, which is implemented by the subclass that Database_Impl creates.
 */
package com.sollenia.quotes.db;

import androidx.lifecycle.LiveData;

import com.sollenia.quotes.util.LogTag;

import kotlin.collections.CollectionsKt;

import java.util.List;

public abstract class QuoteDao {
    protected abstract LiveData<List<QuoteData>> queryQuotesLive();

    public final LiveData<List<QuoteData>> observeQuotes() {
        return queryQuotesLive();
    }

    protected abstract List<QuoteData> queryQuotes();

    public final List<QuoteData> getQuotes() {
        return queryQuotes();
    }

    public final void setSymbols(Iterable<String> symbols) {
        // The iterable is read once into a list here, so a one-shot iterable is fully consumed
        // before replaceSymbols runs.
        replaceSymbols(CollectionsKt.toList(symbols));
    }

    protected abstract void replaceSymbols(List<String> list);

    protected abstract void upsertQuotes(List<QuoteData> list);

    public final void saveQuotes(List<QuoteData> quotes) {
        upsertQuotes(quotes);
    }

    /**
     * Deletes every stored quote.
     */
    public abstract void clear();

    private static final LogTag log = new LogTag(QuoteDao.class);
}
