/*
 * Hands out quote and history fetchers that all share the one ApiClient built from the context
 * given to the constructor.
 */
package com.sollenia.quotes.repository;

import android.content.Context;

import com.sollenia.quotes.api.ApiClient;
import com.sollenia.quotes.util.LogTag;

import kotlin.collections.CollectionsKt;

import java.util.Collection;

public final class QuoteRepository {
    private final ApiClient apiClient;

    public QuoteRepository(Context context) {
        apiClient = new ApiClient(context, null);
    }

    public static final LogTag getLog() {
        return log;
    }

    public final QuotesFetcher quotesRequest(Collection<String> symbols) {
        return new QuotesFetcher(apiClient, symbols);
    }

    public final HistoryFetcher historyRequest(Collection<String> symbols, long lastPeriod) {
        // History symbols are copied into a new list here, whereas quotesRequest passes the
        // caller's collection on as it is.
        return new HistoryFetcher(apiClient, CollectionsKt.toList(symbols), lastPeriod);
    }

    public static final class Companion {
        private Companion() {
        }

        public final LogTag getLogger() {
            return QuoteRepository.getLog();
        }
    }

    private static final LogTag log = new LogTag(QuoteRepository.class);

    public static final Companion Companion = new Companion();
}
