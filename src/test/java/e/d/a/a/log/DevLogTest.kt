/*
 * Checks the dev log: Log2 passes lines to a DatabaseAppender that writes them to an SQLite table
 * in batches. write dumps them through a PatternFormatter, filtered by tag and limited to the last
 * entries. Rows past maxRows are trimmed oldest first, a failed batch leaves later writes working,
 * and PatternFormatter prefixes a date and cuts long messages.
 */
package e.d.a.a.log

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Random
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DevLogTest {

    private fun appender(maxRows: Int) =
        DatabaseAppender(RuntimeEnvironment.getApplication(), "test_log", maxRows)

    /**
     * Writes with no date pattern and drops empty lines, so each entry is compared as tag plus
     * text; lastRows 0 means every entry.
     */
    private fun dump(appender: DatabaseAppender, tag: String?, lastRows: Int): List<String> {
        val out = StringBuilder()
        appender.write(out, PatternFormatter(null), tag, lastRows, false)
        return out.lines().filter { it.isNotEmpty() }
    }

    @Test
    fun linesGivenToLog2LandInTheDatabaseAndAreWrittenOut() {
        val appender = appender(5000)
        Log2.setAppender(appender)
        Log2.log("App", "started")
        Log2.log("Sync", "fetched 3 quotes")
        Log2.log("App", "line one\nline two")

        // A message with a newline prints as two lines, the second with a tab instead of a tag.
        assertEquals(listOf("[App] started", "[Sync] fetched 3 quotes", "[App] line one", "\tline two"), dump(appender, null, 0))
        assertEquals(listOf("[Sync] fetched 3 quotes"), dump(appender, "Sync", 0))
        // lastRows counts entries, not lines: the last single entry prints both of its lines.
        assertEquals(listOf("[App] line one", "\tline two"), dump(appender, null, 1))
    }

    @Test
    fun oldestRowsAreTrimmedPastMaxRows() {
        val appender = appender(3)
        // The writer trims at random; make every batch trim.
        DatabaseAppender::class.java.getDeclaredField("random").apply { isAccessible = true }
            .set(appender, object : Random() { override fun nextInt(bound: Int) = 0 })
        for (i in 1..10) {
            appender.log("T", "m$i")
            // Waiting after each line puts it in a batch of its own, so a trim runs after every
            // one of the ten.
            appender.awaitFlush(5, TimeUnit.SECONDS)
        }
        // With a cap of 3, only m8 to m10 of the ten lines remain.
        assertEquals(listOf("[T] m8", "[T] m9", "[T] m10"), dump(appender, null, 0))
    }

    @Test
    fun aBatchThatFailsToBeWrittenLeavesTheWriterRunning() {
        val appender = appender(5000)
        appender.log("T", "first")
        appender.awaitFlush(5, TimeUnit.SECONDS)
        val file = RuntimeEnvironment.getApplication().getDatabasePath("test_log")
        android.database.sqlite.SQLiteDatabase.openDatabase(file.path, null, 0).use {
            // The trigger aborts only inserts whose message is bad, so one batch fails while the
            // table stays usable.
            it.execSQL("CREATE TRIGGER fail BEFORE INSERT ON log WHEN NEW.message = 'bad' BEGIN SELECT RAISE(ABORT, 'disk full'); END")
        }
        appender.log("T", "bad")
        // Waits for the failing batch so the next line lands in a later one.
        appender.awaitFlush(5, TimeUnit.SECONDS)
        appender.log("T", "after")
        // The bad line is lost, while the line logged after the failure is still written.
        assertEquals(listOf("[T] first", "[T] after"), dump(appender, null, 0))
    }

    @Test
    fun patternFormatterCutsLongMessagesAndPrefixesDate() {
        val formatter = PatternFormatter("yyyy")
        formatter.setMaxLength(5)
        // Time 0 is the epoch, which the local time zone may place in 1969 or 1970, hence the
        // regex; the message is cut to its first five characters.
        val out = formatter.format(StringBuilder(), 0L, null, "abcdefgh").toString()
        assertTrue(out, out.matches(Regex("19[67]\\d abcde")))
    }
}
