/*
 * Keeps one formatter per source id, creating it through the source's createFormatter on first
 * request and returning the same instance afterwards.
 */
package com.sollenia.quotes.source;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SourceCache {
    private final Context context;
    private final Map<String, QuoteFormatter> cache;

    public SourceCache(Context context) {
        this.context = context;
        this.cache = new LinkedHashMap<>();
    }

    /**
     * Returns the formatter of the source, creating it on first request.
     */
    public final QuoteFormatter getOrCreate(QuoteSource source) {
        QuoteFormatter formatter;
        // Lookup and insert happen under one lock, so concurrent first requests for an id create
        // only one formatter.
        synchronized (this) {
            String sourceId = source.getSourceId();
            formatter = cache.get(sourceId);
            if (formatter == null) {
                formatter = source.createFormatter(context);
                cache.put(sourceId, formatter);
            }
        }
        return formatter;
    }
}
