package com.sollenia.quotes.util;

import com.sollenia.quotes.source.Quote;

import g.d0.c.l;
import g.w;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.Future;

public final class AsyncUtils {
    /**
     * ThrowPoster.INSTANCE is passed along. Given a Throwable, it rethrows it on the main thread.
     */
    public static final <T> Future<w> doAsync(T value, l<? super h.a.a.a<T>, w> block) {
        return h.a.a.b_2.a(value, ThrowPoster.INSTANCE, block);
    }

    /**
     * Collects every quote's formula ids into one set, so duplicate ids collapse.
     */
    public static final HashSet<String> toIdSet(Iterable<Quote> quotes) {
        Collection ids = new ArrayList<>(g.y.h_2.l(quotes, 10));
        for (Quote quote : quotes) {
            ids.add(quote.getFormula().getQuoteIds());
        }
        return g.y.h_2.K(g.y.h_2.m(ids));
    }
}
