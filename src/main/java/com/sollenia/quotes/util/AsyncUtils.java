/*
 * Runs a block in the background through Anko, and any throwable it raises is rethrown on the main
 * thread by ThrowPoster. Also collects the distinct symbols of a group of quotes.
 */
package com.sollenia.quotes.util;

import com.sollenia.quotes.source.Quote;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import org.jetbrains.anko.AnkoAsyncContext;
import org.jetbrains.anko.AsyncKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.Future;

public final class AsyncUtils {
    public static final <T> Future<Unit> doAsync(T value, Function1<? super AnkoAsyncContext<T>, Unit> block) {
        return AsyncKt.doAsync(value, ThrowPoster.INSTANCE, block);
    }

    public static final HashSet<String> toIdSet(Iterable<Quote> quotes) {
        Collection ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(quotes, 10));
        for (Quote quote : quotes) {
            ids.add(quote.getFormula().getSymbols());
        }
        // Each quote's symbols are merged and duplicates dropped: symbols [A, B] and [B, C] give
        // {A, B, C}.
        return CollectionsKt.toHashSet(CollectionsKt.flatten(ids));
    }
}
