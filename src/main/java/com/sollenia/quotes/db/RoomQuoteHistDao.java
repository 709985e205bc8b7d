/*
 * Implements the history storage hooks of QuoteHistDao on a RoomDatabase. Rows go in through an
 * INSERT OR REPLACE adapter. Deletes remove rows for a list of symbols from a given period onward.
 * queryLatestPeriod reads the newest period of one symbol. queryHistory returns an open cursor
 * that QuoteHistDao.readHistory parses and then closes.
 */
package com.sollenia.quotes.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;


import java.util.Iterator;
import java.util.List;

public final class RoomQuoteHistDao extends QuoteHistDao {

   private final RoomDatabase database;
   private final EntityInsertionAdapter<QuoteHistRow> insertionAdapter;

   public RoomQuoteHistDao(RoomDatabase db) {
      this.database = db;
      this.insertionAdapter = new EntityInsertionAdapter<QuoteHistRow>(db) {
         @Override
         public String createQuery() {
            return "INSERT OR REPLACE INTO `quote_hist` (`symbol`,`period`,`open`,`close`,`high`,`low`) VALUES (?,?,?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, QuoteHistRow row) {
            // Parameters 1 to 6 follow the column list in createQuery(). Null high or low values
            // bind as NULL, so a missing extreme is stored as missing rather than as 0.
            if (row.getSymbol() == null) {
               statement.bindNull(1);
            } else {
               statement.bindString(1, row.getSymbol());
            }

            statement.bindLong(2, row.getPeriod());
            statement.bindDouble(3, row.getOpen());
            statement.bindDouble(4, row.getClose());
            if (row.getHigh() == null) {
               statement.bindNull(5);
            } else {
               statement.bindDouble(5, row.getHigh());
            }

            if (row.getLow() == null) {
               statement.bindNull(6);
            } else {
               statement.bindDouble(6, row.getLow());
            }

         }
      };
   }

   @Override
   public Cursor queryHistory(String symbol) {
      // The cursor is returned open and unread. The base class's readHistory closes it after
      // building the arrays.
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM quote_hist WHERE symbol = (?)", 1);
      if (symbol == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, symbol);
      }

      return this.database.query(query);
   }

   @Override
   protected long queryLatestPeriod(String symbol) {
      // Descending order with LIMIT 1 leaves at most one row: the largest period stored for the
      // symbol.
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT period FROM quote_hist WHERE symbol = (?) ORDER BY period DESC LIMIT 1", 1);
      if (symbol == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, symbol);
      }

      this.database.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.database, query, false, null);

      try {
         // An empty result gives 0, so a symbol with no history reads the same as one whose newest
         // period is 0.
         if (cursor.moveToFirst()) {
            long period = cursor.getLong(0);
            return period;
         } else {
            return 0L;
         }
      } finally {
         cursor.close();
         query.release();
      }
   }

   @Override
   protected void runDeleteHistoryFrom(List<String> symbols, long period) {
      this.database.assertNotSuspendingTransaction();
      StringBuilder builder = StringUtil.newStringBuilder();
      builder.append("DELETE FROM quote_hist WHERE symbol in (");
      int size = symbols.size();
      StringUtil.appendPlaceholders(builder, size);
      builder.append(")");
      // With two symbols the finished SQL is: DELETE FROM quote_hist WHERE symbol in (?,?) AND
      // period >= (?).
      builder.append(" AND period >= (");
      builder.append("?");
      builder.append(")");
      SupportSQLiteStatement statement = this.database.compileStatement(builder.toString());
      int index = 1;

      String symbol;
      for(Iterator iterator = symbols.iterator(); iterator.hasNext(); ++index) {
         symbol = (String)iterator.next();
         if (symbol == null) {
            statement.bindNull(index);
         } else {
            statement.bindString(index, symbol);
         }
      }

      // The period is bound after all symbol slots, for example at position 3 when there are two
      // symbols. Because the test is >=, rows whose period equals the given value are deleted too.
      statement.bindLong(size + 1, period);
      this.database.beginTransaction();

      try {
         statement.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   protected void runInsertHistory(List<QuoteHistRow> rows) {
      this.database.assertNotSuspendingTransaction();
      // The batch insert is all or nothing. A throw skips setTransactionSuccessful(), and
      // endTransaction() rolls back.
      this.database.beginTransaction();

      try {
         this.insertionAdapter.insert(rows);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }
}
