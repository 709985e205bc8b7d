/*
 * Kotlin-side wrappers that pass straight to AsyncUtils: toIdSet as a plain function, doAsync as
 * an extension on the receiver.
 */
package com.sollenia.quotes.util

import com.sollenia.quotes.source.Quote
import org.jetbrains.anko.AnkoAsyncContext
import java.util.concurrent.Future

// The top-level forms Kotlin callers use for AsyncUtils.

fun toIdSet(quotes: Iterable<Quote>): HashSet<String> = AsyncUtils.toIdSet(quotes)

fun <T> T.doAsync(block: (AnkoAsyncContext<T>) -> Unit): Future<Unit> = AsyncUtils.doAsync(this, block)
