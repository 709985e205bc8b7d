/*
 * Stores one row per quote in quote_data, with last price, time, previous close and last sync, on
 * a RoomDatabase. upsertQuotes writes through a compiled INSERT OR REPLACE adapter, and clear and
 * replaceSymbols delete rows. queryQuotes reads the whole table once into QuoteData objects, and
 * queryQuotesLive wraps the same read in LiveData that Room re-runs when quote_data is
 * invalidated. Every write first checks that it is not inside a suspending transaction, then runs
 * in its own transaction.
 */
package com.sollenia.quotes.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public final class RoomQuoteDataDao extends QuoteDao {

   private final RoomDatabase database;
   /**
    * Compiled once and reused for every upsert. With OR REPLACE, a row that conflicts on a key
    * constraint is overwritten rather than making the insert fail.
    */
   private final EntityInsertionAdapter<QuoteData> insertionAdapter;
   /**
    * One compiled DELETE that can be shared. Each acquire() must be matched by a release(), which
    * clear() does in its finally block.
    */
   private final SharedSQLiteStatement clearStatement;

   public RoomQuoteDataDao(RoomDatabase db) {
      this.database = db;
      this.insertionAdapter = new EntityInsertionAdapter<QuoteData>(db) {
         @Override
         public String createQuery() {
            return "INSERT OR REPLACE INTO `quote_data` (`symbol`,`last`,`time`,`closePrev`,`lastSync`) VALUES (?,?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, QuoteData item) {
            // Parameters 1 to 5 follow the column list in createQuery(). Reordering either side without the
            // other shifts values into the wrong columns.
            if (item.getSymbol() == null) {
               statement.bindNull(1);
            } else {
               statement.bindString(1, item.getSymbol());
            }

            statement.bindDouble(2, item.getLast());
            statement.bindLong(3, item.getTime());
            statement.bindDouble(4, item.getClosePrev());
            statement.bindLong(5, item.getLastSync());
         }
      };
      this.clearStatement = new SharedSQLiteStatement(db) {
         @Override
         public String createQuery() {
            return "DELETE FROM quote_data";
         }
      };
   }

   @Override
   public void clear() {
      this.database.assertNotSuspendingTransaction();
      // The statement is acquired before the transaction starts and handed back only after
      // endTransaction(), even when the delete throws.
      SupportSQLiteStatement statement = this.clearStatement.acquire();
      this.database.beginTransaction();

      try {
         // Removes every row. The affected-row count it returns is ignored.
         statement.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
         this.clearStatement.release(statement);
      }

   }

   @Override
   protected void replaceSymbols(List<String> symbols) {
      // Deletes every row whose symbol is not in the list, so afterwards quote_data holds only
      // listed symbols. appendPlaceholders gets the list size for the parentheses. Binding then starts at
      // position 1 in iteration order, e.g. three symbols take positions 1, 2 and 3.
      this.database.assertNotSuspendingTransaction();
      StringBuilder builder = StringUtil.newStringBuilder();
      builder.append("DELETE FROM quote_data where symbol not in (");
      StringUtil.appendPlaceholders(builder, symbols.size());
      builder.append(")");
      SupportSQLiteStatement statement = this.database.compileStatement(builder.toString());
      Iterator iterator = symbols.iterator();

      int index;
      for(index = 1; iterator.hasNext(); ++index) {
         String symbol = (String)iterator.next();
         if (symbol == null) {
            statement.bindNull(index);
         } else {
            statement.bindString(index, symbol);
         }
      }

      // All parameters are bound before beginTransaction(). setTransactionSuccessful() is reached
      // only if executeUpdateDelete() returns without throwing, and endTransaction() runs either
      // way.
      this.database.beginTransaction();

      try {
         statement.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   protected List<QuoteData> queryQuotes() {
      // A pooled query with zero arguments. It must be released once reading is done, which the
      // finally block below does.
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM quote_data", 0);
      this.database.assertNotSuspendingTransaction();
      // false asks for no in-memory copy of the cursor, and null passes no cancellation signal.
      Cursor cursor = DBUtil.query(this.database, query, false, null);

      ArrayList result;
      try {
         // Columns are looked up by name, so the SELECT * column order does not matter. A missing
         // column throws before any row is read.
         int symbolIndex = CursorUtil.getColumnIndexOrThrow(cursor, "symbol");
         int lastIndex = CursorUtil.getColumnIndexOrThrow(cursor, "last");
         int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
         int closePrevIndex = CursorUtil.getColumnIndexOrThrow(cursor, "closePrev");
         int lastSyncIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastSync");
         // Sized to the row count. An empty table gives an empty list, not null.
         ArrayList list = new ArrayList(cursor.getCount());

         while(cursor.moveToNext()) {
            String symbol = cursor.getString(symbolIndex);
            double last = cursor.getDouble(lastIndex);
            long time = cursor.getLong(timeIndex);
            double closePrev = cursor.getDouble(closePrevIndex);
            list.add(new QuoteData(symbol, last, time, closePrev, cursor.getLong(lastSyncIndex)));
         }

         result = list;
      } finally {
         cursor.close();
         // query.release() runs after the cursor is closed, even when reading throws.
         query.release();
      }

      return result;
   }

   @Override
   protected LiveData<List<QuoteData>> queryQuotesLive() {
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM quote_data", 0);
      // The query is acquired once and shared by every run of call(). The false argument tells
      // Room not to wrap each run in a transaction.
      return this.database.getInvalidationTracker().createLiveData(new String[]{"quote_data"}, false, new Callable<List<QuoteData>>() {
         @Override
         protected void finalize() {
            query.release();
         }

         // call() closes only its cursor and keeps query for later calls. query.release() is left
         // to finalize.
         @Override
         public List<QuoteData> call() {
            // Each run opens a fresh cursor on the shared query, so a re-run after invalidation
            // sees the current table.
            Cursor cursor = DBUtil.query(database, query, false, null);

            try {
               int symbolIndex = CursorUtil.getColumnIndexOrThrow(cursor, "symbol");
               int lastIndex = CursorUtil.getColumnIndexOrThrow(cursor, "last");
               int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
               int closePrevIndex = CursorUtil.getColumnIndexOrThrow(cursor, "closePrev");
               int lastSyncIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastSync");
               ArrayList list = new ArrayList(cursor.getCount());

               while(cursor.moveToNext()) {
                  String symbol = cursor.getString(symbolIndex);
                  double last = cursor.getDouble(lastIndex);
                  long time = cursor.getLong(timeIndex);
                  list.add(new QuoteData(symbol, last, time, cursor.getDouble(closePrevIndex), cursor.getLong(lastSyncIndex)));
               }

               return list;
            } finally {
               cursor.close();
            }
         }
      });
   }

   @Override
   protected void upsertQuotes(List<QuoteData> quotes) {
      this.database.assertNotSuspendingTransaction();
      // The whole batch is one transaction. If one insert throws, setTransactionSuccessful() is
      // skipped and endTransaction() rolls back the rows already written.
      this.database.beginTransaction();

      try {
         this.insertionAdapter.insert(quotes);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }
}
