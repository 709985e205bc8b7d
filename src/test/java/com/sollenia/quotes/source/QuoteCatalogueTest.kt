/*
 * Checks how quote ids are parsed into formulas over stored symbols, and how those formulas and
 * the per-source formatters turn database rows into values, series and display text. Tests either
 * fill a Room database or build QuoteData and QuoteHist values by hand. They parse ids with
 * Quote.parse and evaluate the formula against maps keyed by stored symbol. The result then goes
 * to the formatter that SourceCache creates for the quote's source. Other tests cover the
 * registry's id lists, keyword search, forex pair ids, freshness rules and the fake source's
 * sampled prices.
 */
package com.sollenia.quotes.source

import android.content.Context
import androidx.room.Room
import com.sollenia.quotes.db.Database
import com.sollenia.quotes.db.QuoteData
import com.sollenia.quotes.db.QuoteHist
import com.sollenia.quotes.db.QuoteHistRow
import com.sollenia.quotes.ui.widgets.KeywordSearch
import com.sollenia.quotes.util.AsyncUtils
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuoteCatalogueTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun quoteIdsParseAndFormulasTurnStoredRowsIntoValuesAndSeries() {
        // Every migration is registered, and main-thread queries are allowed so the DAO calls
        // below can run directly on the test thread.
        val db = Room.databaseBuilder(context, Database::class.java, "quotes")
            .addMigrations(*Database.getAllMigrations()).allowMainThreadQueries().build()
        // Each QuoteData holds a symbol, a last value with its time, and a previous close with its
        // time; the cross assertion below shows how both times are carried.
        db.quoteDao.saveQuotes(listOf(QuoteData("fx.USDEUR", 0.8, 10L, 0.8, 20L), QuoteData("fx.USDJPY", 100.0, 15L, 96.0, 25L)))
        db.quoteHistDao.insertHistory(listOf(
            QuoteHistRow("fx.USDEUR", 1L, 0.5, 0.5, null, null), QuoteHistRow("fx.USDEUR", 2L, 0.8, 0.8, null, null),
            QuoteHistRow("fx.USDJPY", 2L, 100.0, 120.0, null, null), QuoteHistRow("fx.USDJPY", 3L, 90.0, 90.0, null, null)))
        // Formulas look their inputs up by stored symbol such as fx.USDEUR, not by quote id, so
        // both maps are keyed that way.
        val quotes = db.quoteDao.quotes.associateBy { it.symbol }
        val history = listOf("fx.USDEUR", "fx.USDJPY").associateWith { db.quoteHistDao.readHistory(db.quoteHistDao.queryHistory(it)) }

        // fx_USD.USDEUR reads fx.USDEUR as stored, fx_EUR.EURUSD inverts it, and fx_EUR.EURJPY
        // combines fx.USDJPY with fx.USDEUR; unit is the second currency and base the first.
        val direct = Quote.parse("fx_USD.USDEUR")
        val inverted = Quote.parse("fx_EUR.EURUSD")
        val cross = Quote.parse("fx_EUR.EURJPY")
        assertEquals(listOf(Currency.EUR, Currency.USD, Currency.EUR), listOf(direct.unit, inverted.unit, cross.base))
        assertEquals(0.8, direct.formula.evaluateQuote(quotes).last, 1e-9)
        assertEquals(1.25, inverted.formula.evaluateQuote(quotes).last, 1e-9)
        // Worked cross: last 100 / 0.8 = 125 and previous 96 / 0.8 = 120; the times are the later
        // of each pair (15 over 10, 25 over 20), and the symbol becomes calc.
        assertEquals(QuoteData("calc", 125.0, 15L, 120.0, 25L), cross.formula.evaluateQuote(quotes))
        // Inverting the stored closes 0.5 and 0.8 at periods 1 and 2 gives 1/0.5 = 2.0 and 1/0.8 =
        // 1.25.
        assertArrayEquals(doubleArrayOf(2.0, 1.25), inverted.formula.evaluateSeries(history).closeList, 1e-9)
        val crossSeries = cross.formula.evaluateSeries(history)
        // Only period 2 is held by both inputs, so there is one point: the JPY close 120 at period
        // 2 over the EUR close 0.8 is 150, which shows the second value of each row is the one
        // used.
        assertArrayEquals(longArrayOf(2L), crossSeries.periodList)
        assertArrayEquals(doubleArrayOf(150.0), crossSeries.closeList, 1e-9)

        val formatter = SourceCache(context).getOrCreate(cross.source)
        val data = cross.formula.evaluateQuote(quotes)
        assertEquals("Japanese Yen", formatter.getDisplayName(cross))
        // Values are printed with two decimals.
        assertEquals("125.00", formatter.formatValue(data, data.last))
        assertEquals("+5.00", formatter.formatSignedValue(data, 5.0))
        // -0.001 rounds to zero and is printed without a sign.
        assertEquals("0.00", formatter.formatSignedValue(data, -0.001))
        // Percentages get one decimal and a plus sign when positive; -0.04 rounds to 0.0 and loses
        // its minus.
        assertEquals("+4.2%", formatter.formatPercent(4.1666))
        assertEquals("0.0%", formatter.formatPercent(-0.04))
        // The quote counts as fresh one hour after its time, but no longer five hours after.
        assertTrue(formatter.isFresh(data.time + 3_600_000L, data))
        assertFalse(formatter.isFresh(data.time + 5 * 3_600_000L, data))
    }

    @Test
    fun everyListedIdOfEverySourceParses() {
        // Next to the named sources, the list includes a forex source keyed by a currency prefix;
        // each id it lists must come back unchanged from Quote.parse.
        val sources = listOf("ecb", "cbr", "moex", "commo_agct", "commo_enrg", "commo_mtl", "crypto", "fake", "fx_JPY")
        for (id in sources.flatMap { SourceRegistry.getSource(it).quoteIds }) {
            assertEquals(id, Quote.parse(id).id)
        }
        val iota = Quote.parse("crypto.IOTAUSD")
        // The IOTA id reads a different stored symbol and carries a quantity of 1000000 with its
        // formula.
        assertEquals(listOf("bitfinex.MIOTAUSD") to 1000000, iota.formula.symbols to iota.quantity)
        assertEquals(listOf("commo.brent"), Quote.parse("commo_enrg.brent").formula.symbols)
        // The id GPBRUB as listed still parses to a GBP base.
        assertEquals(Currency.GBP, Quote.parse("moex.GPBRUB").base)
        // toIdSet collects the stored symbols the formulas read: the cross needs fx.USDJPY and
        // fx.USDEUR, the direct quote needs fx.USDEUR again, and the set keeps two entries.
        val ids = AsyncUtils.toIdSet(listOf(Quote.parse("fx_EUR.EURJPY"), Quote.parse("fx_USD.USDEUR")))
        assertEquals(setOf("fx.USDJPY", "fx.USDEUR"), ids)
    }

    @Test
    fun keywordSearchFindsQuotesByCodeOrName() {
        val quotes = SourceRegistry.getSource("ecb").quoteIds.map { Quote.parse(it) }
        val formatter = SourceCache(context).getOrCreate(quotes[0].source)
        // KeywordSearch gets each quote's card model through the formatter.
        val search = KeywordSearch(context, quotes) { formatter.toCardModel(it) }

        // The lower-case query "yen" finds EURJPY by its currency name, "CHF" finds EURCHF by
        // code, and an empty query returns every quote in the original order.
        assertEquals(listOf("ecb.EURJPY"), search.search("yen").map { it.id })
        assertEquals(listOf("ecb.EURCHF"), search.search("CHF").map { it.id })
        assertEquals(quotes, search.search(""))
    }

    @Test
    fun pairIdsPutTheMajorCurrencyFirstUnderTheSourcesPrefix() {
        // The first argument names the prefix, and the pair puts the more major currency first
        // whichever is passed first: EUR before JPY, CHF before JPY. The same currency twice has
        // no pair and gives null.
        assertEquals("fx_EUR.EURJPY", ForexSource.pairId(Currency.EUR, Currency.JPY))
        assertEquals("fx_JPY.EURJPY", ForexSource.pairId(Currency.JPY, Currency.EUR))
        assertEquals("fx_JPY.CHFJPY", ForexSource.pairId(Currency.JPY, Currency.CHF))
        assertNull(ForexSource.pairId(Currency.USD, Currency.USD))
    }

    @Test
    fun dateOnlyQuotesStayFreshUntilFourOnTheNextDayInTheSourceZone() {
        // The day starts at midnight in CET, the zone this ecb quote is judged in; a date-only
        // quote stays fresh that evening and until four the next morning, so 03:00 passes and
        // 05:00 does not.
        val cet = DateTimeZone.forID("CET")
        val day = DateTime(2024, 1, 15, 0, 0, cet)
        val ecb = Quote.parse("ecb.EURUSD")
        val formatter = SourceCache(context).getOrCreate(ecb.source)
        val data = QuoteData("ecb.EURUSD", 1.08341, day.millis, 1.08, 0L)

        assertTrue(formatter.isFresh(day.withHourOfDay(20).millis, data))
        assertTrue(formatter.isFresh(day.plusDays(1).withHourOfDay(3).millis, data))
        assertFalse(formatter.isFresh(day.plusDays(1).withHourOfDay(5).millis, data))
        // The status shows only the date, and describe prints the rate to four decimals (1.08341
        // becomes 1.0834) followed by the source's name.
        assertEquals("As of 1/15/24", formatter.formatStatus(ecb, data))
        assertEquals("1 EUR = 1.0834 USD |\u00a0European Central Bank", formatter.describe(ecb, data))

        val cbr = Quote.parse("cbr.USDRUB")
        assertEquals("US Dollar (CBR)", SourceCache(context).getOrCreate(cbr.source).getDisplayName(cbr))
        val corn = Quote.parse("commo_agct.corn")
        // Commodity quotes are described per unit of the commodity, priced in USD, followed by the
        // exchange.
        assertEquals("1 bushel = 4.5000 USD | CBOT", SourceCache(context).getOrCreate(corn.source)
            .describe(corn, QuoteData("commo.corn", 4.5, 0L, 4.4, 0L)))
    }

    @Test
    fun complexSeriesKeepsSharedPeriodsAndHighLowOnlyWhenBothHaveThem() {
        // ComplexFormula divides the first symbol's values by the second's.
        val formula = ComplexFormula("n", "d")
        val num = QuoteHist("n", longArrayOf(1, 2, 4), doubleArrayOf(2.0, 4.0, 8.0), doubleArrayOf(2.0, 4.0, 8.0), doubleArrayOf(3.0, 5.0, 9.0), null)
        val den = QuoteHist("d", longArrayOf(2, 3, 4), doubleArrayOf(2.0, 3.0, 4.0), doubleArrayOf(2.0, 3.0, 4.0), doubleArrayOf(1.0, 1.0, 1.0), doubleArrayOf(1.0, 1.0, 1.0))

        // Periods 2 and 4 are the only ones both series hold, so the closes are 4/2 and 8/4, both
        // 2.0; the highs 5 and 9 over the denominator's 1.0 stay 5 and 9, and the low list is null
        // because the numerator has none.
        val series = formula.evaluateSeries(mapOf("n" to num, "d" to den))

        assertArrayEquals(longArrayOf(2, 4), series.periodList)
        assertArrayEquals(doubleArrayOf(2.0, 2.0), series.closeList, 1e-9)
        assertArrayEquals(doubleArrayOf(5.0, 9.0), series.highList, 1e-9)
        assertNull(series.lowList)
        // Missing either input gives null, both for a series and for a quote.
        assertNull(formula.evaluateSeries(mapOf("n" to num)))
        assertNull(formula.evaluateQuote(mapOf("d" to QuoteData("d", 1.0, 0L, 1.0, 0L))))
    }

    @Test
    fun invertedSeriesTurnsLowIntoHigh() {
        val hist = QuoteHist("s", longArrayOf(1), doubleArrayOf(0.5), doubleArrayOf(0.5), doubleArrayOf(0.8), doubleArrayOf(0.4))

        val series = InvertFormula("s").evaluateSeries(mapOf("s" to hist))

        // Inverting swaps the extremes: the high is 1/0.4 = 2.5, taken from the low, and the low
        // is 1/0.8 = 1.25, taken from the high.
        assertArrayEquals(doubleArrayOf(2.5), series.highList, 1e-9)
        assertArrayEquals(doubleArrayOf(1.25), series.lowList, 1e-9)
    }

    @Test
    fun fakeSourceSamplesPricesPerMinuteAndAddsOnlyKnownIds() {
        val fake = FakeSource.Companion
        // sampleAt takes a price table, a slot length of 60000 ms and a time; at 150000 it returns
        // 102.5 stamped with that time.
        assertEquals(FakeSource.FakeData(102.5, 150_000L), fake.sampleAt(FakeSource.getAlphaPrices(), 60_000L, 150_000L))
        // Slot 0 of ALPHA is empty: the last price holds, timed at the start of the slot before.
        assertEquals(FakeSource.FakeData(103.0, -60_000L), fake.sampleAt(FakeSource.getAlphaPrices(), 60_000L, 30_000L))
        // GAMMA has a price in slot 0, so at 30000 the sample carries the requested time.
        assertEquals(FakeSource.FakeData(73.64, 30_000L), fake.sampleAt(FakeSource.getGammaPrices(), 60_000L, 30_000L))

        val none = listOf(QuoteData("fx.USDEUR", 0.8, 0L, 0.8, 0L))
        // No known fake id is requested, so the very same list instance comes back.
        assertSame(none, fake.addFakeQuotes(none, listOf("fx.USDEUR", "fake.OTHER")))
        val added = fake.addFakeQuotes(none, listOf("fake.BETA", "fake.GAMMA"))
        assertEquals(listOf("fx.USDEUR", "fake.BETA", "fake.GAMMA"), added.map { it.symbol })
        // Known ids are appended after the existing rows in request order, each with its own
        // previous close.
        assertEquals(listOf(100.0, 72.815), added.drop(1).map { it.closePrev })
    }
}
