package com.sollenia.quotes.db;

import android.database.Cursor;

import androidx.lifecycle.MutableLiveData;
import androidx.room.InvalidationTracker;

import com.sollenia.quotes.util.LogTag;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Set;

/**
 * Base DAO for quote_hist. The public wrappers delegate to the abstract run and query methods that
 * subclasses implement.
 */
public abstract class QuoteHistDao {

   public static final QuoteHistDao.Companion Companion = new QuoteHistDao.Companion();
   private static final LogTag LOG = new LogTag(QuoteHistDao.class);

   public static final LogTag getLogger() {
      return LOG;
   }

   /**
    * period is passed through unchanged; which rows go is decided by the subclass query.
    */
   public final void deleteHistoryFrom(List<String> symbols, long period) {
      this.runDeleteHistoryFrom(symbols, period);
   }

   public final HistoryLiveData historyLiveData(String symbol, Database database) {
      return new HistoryLiveData(symbol, database);
   }

   public final long latestPeriod(String symbol) {
      return this.queryLatestPeriod(symbol);
   }

   /**
    * Turns a cursor of history rows into parallel arrays indexed by cursor position, so row n
    * lands at index n of every array. Returns null for an empty cursor. The symbol is read from
    * the first row only, so the cursor should hold a single symbol. A row without a high or low
    * leaves that list null.
    */
   public final QuoteHist readHistory(Cursor cursor) {
      if (cursor.getCount() <= 0) {
         cursor.close();
         return null;
      } else {
         int symbolIndex = cursor.getColumnIndexOrThrow("symbol");
         int periodIndex = cursor.getColumnIndexOrThrow("period");
         int openIndex = cursor.getColumnIndexOrThrow("open");
         int closeIndex = cursor.getColumnIndexOrThrow("close");
         int highIndex = cursor.getColumnIndexOrThrow("high");
         int lowIndex = cursor.getColumnIndexOrThrow("low");
         // All five arrays share the same count, so getPosition() stays in bounds for each of
         // them.
         long[] periods = new long[cursor.getCount()];
         double[] opens = new double[cursor.getCount()];
         double[] closes = new double[cursor.getCount()];
         double[] highs = new double[cursor.getCount()];
         double[] lows = new double[cursor.getCount()];
         String symbol = null;

         while(cursor.moveToNext()) {
            if (symbol == null) {
               symbol = cursor.getString(symbolIndex);
            }

            periods[cursor.getPosition()] = cursor.getLong(periodIndex);
            opens[cursor.getPosition()] = cursor.getDouble(openIndex);
            closes[cursor.getPosition()] = cursor.getDouble(closeIndex);
            if (highs != null && !cursor.isNull(highIndex)) highs[cursor.getPosition()] = cursor.getDouble(highIndex); else highs = null;
            if (lows != null && !cursor.isNull(lowIndex)) lows[cursor.getPosition()] = cursor.getDouble(lowIndex); else lows = null;
         }

         // The cursor is closed here, so callers must not use it after this returns.
         cursor.close();
         Intrinsics.checkNotNull(symbol);
         return new QuoteHist(symbol, periods, opens, closes, highs, lows);
      }
   }

   public final void insertHistory(List<QuoteHistRow> rows) {
      this.runInsertHistory(rows);
   }

   protected abstract void runDeleteHistoryFrom(List<String> symbols, long period);

   protected abstract void runInsertHistory(List<QuoteHistRow> rows);

   public abstract Cursor queryHistory(String symbol);

   protected abstract long queryLatestPeriod(String symbol);

   public static final class Companion {

      private Companion() {}

      public final LogTag getLogger() {
         return QuoteHistDao.getLogger();
      }
   }

   /**
    * LiveData holding one symbol's history. It reloads whenever a change set naming quote_hist
    * reaches the observer.
    */
   public final class HistoryLiveData extends MutableLiveData<QuoteHist> {

      private final Database database;
      private final InvalidationTracker.Observer observer;
      private final String symbol;


      public HistoryLiveData(String symbol, Database database) {
         this.symbol = symbol;
         this.database = database;
         this.observer = new InvalidationTracker.Observer(new String[]{"quote_hist"}) {
            @Override
            public void onInvalidated(Set<String> tables) {
               // The set can name other tables; only quote_hist triggers a reload.
               if (tables.contains("quote_hist")) {
                  refresh();
               }

            }
         };
      }

      /**
       * Queries and parses on the calling thread. When the symbol has no rows, postValue() receives
       * null.
       */
      private final void refresh() {
         QuoteHistDao dao = QuoteHistDao.this;
         this.postValue(dao.readHistory(dao.queryHistory(this.symbol)));
      }

      @Override
      protected void onActive() {
         // The current history is loaded before the observer is added, so a value is set even if
         // quote_hist never changes later.
         super.onActive();
         this.refresh();
         this.database.getInvalidationTracker().addObserver(this.observer);
      }

      @Override
      protected void onInactive() {
         super.onInactive();
         // Removes the same observer instance that onActive() added, which is why it is kept in a
         // final field.
         this.database.getInvalidationTracker().removeObserver(this.observer);
      }
   }
}
