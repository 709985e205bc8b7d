/*
 * Provides forex quotes for one currency. The source lists a pair id for that currency against
 * every other listed currency, and it turns such an id back into a Quote whose formula reads
 * USD-based symbols. SourceRegistry creates one instance for each "fx_" source id. pairId writes
 * the ids and ForexPair.parse reads them back, so the two formats must stay in step.
 */
package com.sollenia.quotes.source

import android.content.Context
import com.sollenia.quotes.R
import com.sollenia.quotes.source.Currency.*
import org.joda.time.DateTimeZone

class ForexSource(
    id: String,
    private val currency: Currency
) : QuoteSource(
    id, currency.icon ?: R.drawable.asset_no_icon,
    R.string.FOREX_SOURCE_TITLE, DateTimeZone.forOffsetHours(0), 0.02
) {

    override fun createFormatter(context: Context) =
        QuoteFormatter(context, this, false, isMajor(currency))

    /**
     * Only the source's own currency is skipped, because pairId returns null when both currencies
     * are the same.
     */
    override fun getQuoteIds() =
        currencies.mapNotNull { pairId(currency, it) }

    @Throws(Exception::class)
    override fun createQuote(id: String): Quote {
        // Throws on a malformed id or an unknown currency name before any Quote is built.
        val pair = ForexPair.parse(id)
        val base = pair.base
        val unit = pair.quote
        return Quote(id, base, unit, 1, buildFormula(base, unit), this)
    }

    /**
     * Every symbol is quoted against USD. A pair that includes USD uses one symbol, either
     * directly or inverted, and any other pair combines the unit's and the base's USD symbols.
     */
    private fun buildFormula(base: Currency, unit: Currency) = when {
        base == USD -> NoFormula(ForexSymbolMapper(unit))
        unit == USD -> InvertFormula(ForexSymbolMapper(base))
        else -> ComplexFormula(ForexSymbolMapper(unit), ForexSymbolMapper(base))
    }

    private data class ForexPair(
        val id: String,
        val base: Currency,
        val quote: Currency
    ) {
        /**
         * Gives the form prefix.<base code><quote code>, which parse expects back.
         */
        override fun toString() = "$id.${base.code}${quote.code}"

        companion object {
            @Throws(Exception::class)
            fun parse(id: String): ForexPair {
                val parts = id.split(".")
                // The id needs exactly one dot with six characters after it, read as two
                // three-letter enum names; Currency.valueOf throws for any name that is not a
                // constant.
                if (parts.size != 2 || parts[1].length != 6)
                    throw Exception("bad forex quoteId format: $id")
                return ForexPair(parts[0], Currency.valueOf(parts[1].substring(0, 3)), Currency.valueOf(parts[1].substring(3, 6)))
            }
        }
    }

    companion object {

        private val currencies = arrayOf(
            USD, EUR, JPY, GBP, AUD, CAD, CHF, CNY, HKD, NZD, KRW, SEK,

            NOK, SGD, INR, MXN, BRL, RUB, TRY, ZAR, TWD, DKK, PLN, THB,

            CZK, HUF, IDR, CLP, ILS, PHP, AED, COP, SAR, MYR, RON, AFN,

            ALL, AMD, ANG, AOA, ARS, AWG, AZN, BAM, BBD, BDT, BGN, BHD,

            BIF, BMD, BND, BOB, BSD, BWP, BZD, CDF, CRC, CUP, CVE, DJF,

            DOP, DZD, EGP, ETB, FJD, GEL, GHS, GIP, GMD, GNF, GTQ, GYD,

            HNL, HRK, HTG, IQD, IRR, ISK, JMD, JOD, KES, KGS, KHR, KMF,

            KWD, KYD, KZT, LAK, LBP, LKR, LRD, LSL, LYD, MAD, MDL, MGA,

            MKD, MMK, MOP, MRO, MUR, MVR, MWK, MZN, NAD, NGN, NIO, NPR,

            OMR, PAB, PEN, PGK, PKR, PYG, QAR, RSD, RWF, SBD, SCR, SDG,

            SLL, SOS, SRD, SVC, SZL, TJS, TMT, TND, TOP, TTD, TZS, UAH,

            UGX, UYU, UZS, VEF, VND, XAF, XCD, XOF, XPF, YER, ZMW
        )

        fun getCurrencies(): Array<Currency> = currencies

        /**
         * Decides both the formatter's major flag and which side of a pair becomes the base.
         */
        fun isMajor(currency: Currency) = currency in listOf(USD, EUR, GBP, AUD)

        fun pairId(currency: Currency, other: Currency): String? {
            // The major currency becomes the base. If neither is major, other becomes the base:
            // JPY's source pairing with CHF gives base CHF and unit JPY. If both are major, the
            // source's own currency is the base.
            val major = if (isMajor(currency)) currency else other
            val minor = if (isMajor(currency)) other else currency
            val prefix = "fx_${currency.code}"
            return if (major == minor) null else ForexPair(prefix, major, minor).toString()
        }
    }
}
