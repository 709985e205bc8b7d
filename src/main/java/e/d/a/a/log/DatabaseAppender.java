/*
 * Log sink that stores entries in an SQLite table through a background writer thread. log() only
 * queues a row in pending. The "app_log_dispatcher" thread drains the queue in batches, inserts
 * each batch in one transaction and now and then trims the table to maxRows. awaitFlush and write
 * wait until the queue is empty and the last batch has finished, using the pending monitor and
 * pendingLatch. The pending list guards the queue, and dbHelper serializes database access between
 * the writer and readers.
 */
package e.d.a.a.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.lib.common.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DatabaseAppender implements LogAppender {

    /**
     * Also used as the lock that keeps the writer's transaction and the reads in write() apart.
     */
    private final DatabaseHelper dbHelper;
    /**
     * Queue of rows that have not been written yet; all access happens while holding its monitor,
     * which also carries the notifications between log, the writer and awaitFlush.
     */
    private final List<ContentValues> pending;
    /**
     * Replaced with a fresh latch for every batch and counted down once that batch is done, so
     * awaitFlush can wait for rows that have already left the queue.
     */
    private CountDownLatch pendingLatch;

    /**
     * Upper bound on rows kept after a trim; the table can exceed it between trims.
     */
    private int maxRows;
    private Random random = new Random();

    public DatabaseAppender(Context context, String file, int maxRows) {
        new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

        dbHelper = new DatabaseHelper(context.getApplicationContext(), file);
        pending = new ArrayList<>();
        this.maxRows = maxRows;

        // The writer thread starts in the constructor and runs until it is interrupted, so each
        // instance owns one such thread.
        new Thread(new LogWriter(), "app_log_dispatcher").start();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Any version change goes through onUpgrade, which drops the table and discards all stored
         * log rows.
         */
        private static final int SCHEMA_VERSION = 5;

        public DatabaseHelper(Context context, String fileName) {
            super(context, fileName, null, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE log (date INTEGER, tag TEXT, message TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS log;");
            onCreate(db);
        }

    }

    /**
     * Moves queued log entries into the database in batches.
     */
    private class LogWriter implements Runnable {

        @Override
        public void run() {
            try {
                while (true) {
                    List<ContentValues> list;
                    synchronized (pending) {
                        // Sleeps until log() adds the first row to an empty queue.
                        while (pending.size() == 0) {
                            pending.wait();
                        }

                        // The latch is created before the queue is cleared, so a flush that sees
                        // an empty queue always finds the latch of the batch still being written.
                        pendingLatch = new CountDownLatch(1);

                        list = new ArrayList<>(pending);
                        pending.clear();
                        // Wakes awaitFlush callers that are waiting for the queue to empty.
                        pending.notifyAll();
                    }

                    try {
                        synchronized (dbHelper) {
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            try {
                                // Trimming runs with probability 1 / max(1, 100 / batchSize),
                                // inside the same transaction as the inserts. A batch of 1 trims
                                // 1% of the time, a batch of 10 trims 10% of the time, and a batch
                                // of 51 or more always trims.
                                db.beginTransaction();

                                for (ContentValues cv : list) {
                                    db.insertOrThrow("log", null, cv);
                                }

                                // trim with a chance that grows with the batch size
                                if (random.nextInt(Math.max(1, 100 / list.size())) < 1) trimLog(db);

                                db.setTransactionSuccessful();
                            } finally {
                                // If setTransactionSuccessful was not reached, ending the
                                // transaction rolls back the whole batch, including any trim.
                                db.endTransaction();
                            }
                        }
                    } catch (RuntimeException e) {
                        // A batch that can't be written (e.g. a full disk) is dropped; the writer
                        // goes on with the next one.
                    }

                    // Counted down even when the batch failed, so flush waiters are released
                    // rather than left hanging until their timeout.
                    pendingLatch.countDown();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Deletes all rows older than the newest maxRows rows.
     */
    private void trimLog(SQLiteDatabase db) {
        // For example, with maxRows 1000 and rowids 1 to 1500, the newest 1000 start at 501, so
        // rowids 1 to 500 are deleted.
        String selection = "rowid < " + minRowId(db, null, maxRows);
        db.delete("log", selection, null);
    }

    private long minRowId(SQLiteDatabase db, String where, int max) {
        // Despite its name, where is a tag value, not a clause. When it is set, only rows with
        // that tag are counted. The result is the smallest rowid among the newest max matching
        // rows.
        Cursor c = db.rawQuery("select min(rowid) from (select rowid from log" + (where != null ? " where tag=?" : "") + " order by rowid desc limit ?)", where == null ? new String[]{String.valueOf(max)} : new String[]{where, String.valueOf(max)});
        c.moveToFirst();
        long minRowId = c.getLong(0);
        c.close();
        return minRowId;
    }

    @Override
    public void log(final String tag, final String msg) {
        // Message and tag are truncated (to 5000 and 20 by StringUtils) before queuing, so the
        // stored text can be shorter than what was logged.
        long date = System.currentTimeMillis();
        String truncatedMsg = StringUtils.truncate(msg, 5000);
        String truncatedTag = StringUtils.truncateTag(tag, 20);
        ContentValues cv = new ContentValues();
        cv.put("date", date);
        cv.put("tag", truncatedTag);
        cv.put("message", truncatedMsg);

        synchronized (pending) {
            // The writer waits only while the queue is empty, so a notify is needed only on the
            // transition from empty to non-empty; the lock is held, so the order of notify and add
            // does not matter.
            if (pending.size() == 0) pending.notifyAll();
            pending.add(cv);
        }
    }

    @Override
    public void write(Appendable builder, LogFormatter formatter, String tag, int lastRows, boolean lastTopRow) throws IOException {
        Cursor cursor = null;
        try {
            try {
                // Flushes first so that entries logged just before this call are included; a
                // timeout or an interrupt becomes a RuntimeException.
                awaitFlush(30, TimeUnit.SECONDS);
            } catch (InterruptedException | TimeoutException e) {
                throw new RuntimeException(e);
            }

            synchronized (dbHelper) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                String where = null;
                List<String> args = new ArrayList<>();

                if (tag != null) {
                    where = "tag = ?";
                    args.add(tag);
                }

                if (lastRows > 0) {
                    where = (where != null ? where + " and " : "") + "rowid >= ?";
                    // Limits output to the newest lastRows rows for the tag, or across all tags
                    // when tag is null; 0 or less means no limit.
                    args.add(String.valueOf(minRowId(db, tag, lastRows)));
                }

                // Ascending rowid gives oldest first, and lastTopRow reverses it so the newest row
                // comes first.
                cursor = db.query("log", new String[]{"date", "tag", "message"}, where, args.toArray(new String[args.size()]), null, null, "rowid" + (lastTopRow ? " desc" : ""));
            }

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Each row is formatted and followed by a newline.
                    formatter.format(builder, cursor.getLong(cursor.getColumnIndex("date")), cursor.getString(cursor.getColumnIndex("tag")), cursor.getString(cursor.getColumnIndex("message"))).append("\n");
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Block until all logs are written to the database, or throw a TimeoutException.
     */
    public void awaitFlush(long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        // Waits in two stages against one shared deadline: first for the queue to empty, then for
        // the batch that was in flight to finish.
        long timeNanos = timeUnit.toNanos(timeout);
        long deadlineNanos = System.nanoTime() + timeNanos;

        synchronized (pending) {
            while (pending.size() > 0) {
                // Splits the remaining nanoseconds into the millisecond and nanosecond arguments
                // of wait; for example, 30 seconds gives 30000 ms and 0 ns.
                pending.wait(timeNanos / 1000000, (int) (timeNanos % 1000000));

                timeNanos = deadlineNanos - System.nanoTime();
                // The remaining time is recomputed after each wakeup, so spurious or unrelated
                // notifications do not extend the total wait.
                if (timeNanos < 0) throw new TimeoutException();
            }
        }

        CountDownLatch latch = pendingLatch;
        // The latch wait uses whatever time the queue stage left over; a null latch means no batch
        // has been taken yet.
        if (latch != null && !latch.await(timeNanos, TimeUnit.NANOSECONDS)) {
            throw new TimeoutException();
        }
    }
}
