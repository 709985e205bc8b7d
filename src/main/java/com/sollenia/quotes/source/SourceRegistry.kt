/*
 * Keeps one QuoteSource for each id and creates it on the first request.
 */
package com.sollenia.quotes.source

object SourceRegistry {
    private val sources = mutableMapOf<String, QuoteSource>()

    /**
     * Lookup and creation run under one lock, so concurrent callers share a single instance; if
     * creation throws, nothing is cached.
     */
    fun getSource(id: String) = synchronized(sources) {
        sources.getOrPut(id) { createSource(id) }
    }

    private fun createSource(id: String) = when {
        // The text after "fx_" must name a Currency constant, otherwise valueOf throws.
        id.startsWith("fx_") -> ForexSource(id, Currency.valueOf(id.substring(3)))
        else -> when (id) {
            "moex" -> MoexSource(id)
            "ecb" -> EcbSource(id)
            "cbr" -> CbrSource(id)
            "commo_agct" -> AgricultureSource(id)
            "commo_enrg" -> EnergySource(id)
            "commo_mtl" -> MetalsSource(id)
            "crypto" -> CryptoSource(id)
            "fake" -> FakeSource(id)
            else -> throw Exception("unknown source: id=$id")
        }
    }
}
