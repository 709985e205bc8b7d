/*
 * Tests the Room Database as App builds it: a fresh install at schema 15, migrations from old
 * files, LiveData queries and watchlist ordering. Before each test the executors run inline, so
 * the getters from observed() show each write at once. oldDatabase writes a raw SQLite file under
 * the same name, and open() then migrates it.
 */
package com.sollenia.quotes.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.lifecycle.LiveData
import androidx.room.Room
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // Room's query executor and LiveData's main thread run inline, so observers see each write at once.
    @Before
    fun inlineExecutors() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
        override fun postToMainThread(runnable: Runnable) = runnable.run()
        override fun isMainThread() = true
    })

    @After
    fun resetExecutors() = ArchTaskExecutor.getInstance().setDelegate(null)

    // As App.buildDatabase builds it.
    private fun open(): Database = Room.databaseBuilder(context, Database::class.java, "quotes")
        .addMigrations(*Database.getAllMigrations()).allowMainThreadQueries().build()

    /**
     * observeForever needs no lifecycle; the returned getter gives the latest value, or null
     * before any.
     */
    private fun <T> LiveData<T>.observed(): () -> T? {
        var last: T? = null
        observeForever { last = it }
        return { last }
    }

    private fun oldDatabase(version: Int, vararg sql: String) {
        // The same path Room uses for "quotes"; the directory may not exist yet in a fresh
        // application.
        val file = context.getDatabasePath("quotes").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            sql.forEach(db::execSQL)
            // Sets SQLite's user_version, which Room reads to pick migrations, e.g. 11 up to 15.
            db.version = version
        }
    }

    @Test
    fun newInstallKeepsWatchlistQuotesAndHistory() {
        val db = open()
        val watchlist = db.watchlistDao.observeAll().observed()
        val quotes = db.quoteDao.observeQuotes().observed()
        val history = db.quoteHistDao.historyLiveData("fx.USDEUR", db).observed()
        assertEquals(emptyList<WatchlistItem>(), watchlist())
        // History reads null when there are no rows, while the watchlist reads an empty list.
        assertNull(history())

        db.watchlistDao.insertWatchlist(listOf(WatchlistItem("fx_EUR.EURUSD", 1, null), WatchlistItem("crypto.BTCUSD", 0, "Coin")))
        db.quoteDao.saveQuotes(listOf(QuoteData("fx.USDEUR", 0.9, 1000L, 0.91, 2000L)))
        db.quoteHistDao.insertHistory(listOf(QuoteHistRow("fx.USDEUR", 1L, 0.9, 0.91, null, null), QuoteHistRow("fx.USDEUR", 2L, 0.91, 0.92, 0.95, 0.9)))

        assertEquals(15, db.openHelper.readableDatabase.version)
        // Rows come back sorted by order, so crypto.BTCUSD (order 0) comes before fx_EUR.EURUSD
        // (order 1) even though it was inserted second.
        assertEquals(listOf("crypto.BTCUSD", "fx_EUR.EURUSD"), watchlist()!!.map { it.quoteId })
        assertEquals("Coin", watchlist()!![0].title)
        assertEquals(listOf(QuoteData("fx.USDEUR", 0.9, 1000L, 0.91, 2000L)), quotes())
        assertArrayEquals(longArrayOf(1L, 2L), history()!!.periodList)
        // A row without high and low leaves those series absent, not zero.
        assertNull(history()!!.highList)
        assertNull(history()!!.lowList)
        val none = db.quoteHistDao.queryHistory("fx.USDGBP")
        // For a symbol with no rows readHistory gives null, and the cursor is closed either way.
        assertNull(db.quoteHistDao.readHistory(none))
        assertTrue(none.isClosed)
        // latestPeriod gives the highest stored period, 2 here.
        assertEquals(2L, db.quoteHistDao.latestPeriod("fx.USDEUR"))

        db.watchlistDao.updateTitle("fx_EUR.EURUSD", "Euro")
        db.quoteDao.clear()
        // The order is unchanged, so the renamed item stays at index 1.
        assertEquals("Euro", watchlist()!![1].title)
        assertEquals(emptyList<QuoteData>(), quotes())
    }

    @Test
    fun version11MigratesWithRowsAndIdsRewritten() {
        // A version-11 schema with rows whose ids the migration must rewrite.
        oldDatabase(11,
            "CREATE TABLE `quote` (`symbol` TEXT NOT NULL, `last` REAL NOT NULL, `time` INTEGER NOT NULL, `closePrev` REAL NOT NULL, `lastSync` INTEGER NOT NULL, PRIMARY KEY(`symbol`))",
            "CREATE TABLE `watchlist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `symbol` TEXT NOT NULL, `order` INTEGER NOT NULL, `title` TEXT)",
            "INSERT INTO `quote` VALUES ('fx.USDEUR', 0.9, 1000, 0.91, 2000)",
            "INSERT INTO `watchlist` VALUES (7, 'brent', 0, 'Oil'), (8, 'bitfinex.MIOTAUSD', 1, NULL), (9, 'cbr.100JPYRUB', 2, NULL), (10, 'fx_USD.USDEUR', 3, NULL)")

        val db = open()

        assertEquals(15, db.openHelper.readableDatabase.version)
        val items = db.watchlistDao.all
        // For example 'bitfinex.MIOTAUSD' becomes 'crypto.IOTAUSD' and 'cbr.100JPYRUB' becomes
        // 'cbr.JPYRUB', while 'fx_USD.USDEUR' is unchanged.
        assertEquals(listOf("commo_enrg.brent", "crypto.IOTAUSD", "cbr.JPYRUB", "fx_USD.USDEUR"), items.map { it.quoteId })
        // Ids 7 to 10 come back as 1 to 4.
        assertEquals(listOf(1L, 2L, 3L, 4L), items.map { it.id })
        assertEquals("Oil", items[0].title)
        assertEquals(listOf(QuoteData("fx.USDEUR", 0.9, 1000L, 0.91, 2000L)), db.quoteDao.quotes)
        // A migrated database has no history rows, so latestPeriod reads 0.
        assertEquals(0L, db.quoteHistDao.latestPeriod("fx.USDEUR"))
    }

    @Test
    fun version1KeepsWatchlistButDropsQuotes() {
        // Version 1's quote table has only a symbol column; its rows are dropped, but the
        // watchlist is migrated.
        oldDatabase(1,
            "CREATE TABLE `quote` (`symbol` TEXT)",
            "CREATE TABLE `watchlist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `symbol` TEXT NOT NULL, `order` INTEGER NOT NULL, `title` TEXT)",
            "INSERT INTO `quote` VALUES ('fx.USDEUR')",
            "INSERT INTO `watchlist` VALUES (3, 'bitfinex.BTCUSD', 0, NULL)")

        val db = open()

        assertEquals(listOf("crypto.BTCUSD"), db.watchlistDao.all.map { it.quoteId })
        assertEquals(emptyList<QuoteData>(), db.quoteDao.quotes)
    }

    @Test
    fun deleteFromWatchlistRenumbersTheRest() {
        val db = open()
        // Orders 0, 2 and 5 leave gaps on purpose.
        db.watchlistDao.insertWatchlist(listOf(WatchlistItem("a.A", 0, null), WatchlistItem("b.B", 2, null), WatchlistItem("c.C", 5, null)))

        db.watchlistDao.deleteFromWatchlist("a.A")

        // Deleting order 0 renumbers the rest 0 and 1, closing the gaps.
        assertEquals(listOf("b.B" to 0, "c.C" to 1), db.watchlistDao.all.map { it.quoteId to it.order })
        // Once the delete has renumbered, reorderAndCount reports 0.
        assertEquals(0, db.watchlistDao.reorderAndCount())
    }
}
