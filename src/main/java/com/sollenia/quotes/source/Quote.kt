/*
 * Describes one currency pair and resolves quote ids through the source registry; the threshold
 * and time zone come from the owning source.
 */
package com.sollenia.quotes.source

import org.joda.time.DateTimeZone

data class Quote @JvmOverloads constructor(
    val id: String,
    val base: Currency,
    val unit: Currency,
    val quantity: Int,
    val formula: Formula,
    val source: QuoteSource,
    val quantityUnit: Int? = null,
    val stockMarket: Int? = null
) {

    val notifThreshold: Double
        get() = source.notifThreshold

    val timeZone: DateTimeZone
        get() = source.timeZone

    companion object parser {

        fun parse(id: String): Quote {
            // The source id is everything before the first dot, so fx_EUR.EURJPY resolves through
            // source fx_EUR. Ids without a dot are rejected.
            val i = id.indexOf(".")
            if (i < 0) throw Exception("bad quoteId format: $id")
            val sourceId = id.substring(0, i)
            return SourceRegistry.getSource(sourceId).getQuote(id)
        }
    }
}
