package com.sollenia.quotes.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.l;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room-backed QuoteDao for the quote_data table. Every read maps the five columns symbol, last,
 * time, closePrev and lastSync into a QuoteData.
 */
public final class RoomQuoteDataDao extends QuoteDao {

   private final androidx.room.i database;
   private final androidx.room.b_2<QuoteData> insertionAdapter;

   public RoomQuoteDataDao(androidx.room.i db) {
      this.database = db;
      this.insertionAdapter = new androidx.room.b_2<QuoteData>(db) {
         @Override
         public String d() {
            // INSERT OR REPLACE overwrites a conflicting stored row instead of failing, so
            // upsertQuotes can pass both new and already stored symbols.
            return "INSERT OR REPLACE INTO `quote_data` (`symbol`,`last`,`time`,`closePrev`,`lastSync`) VALUES (?,?,?,?,?)";
         }

         @Override
         public void g(c.o.a.f_2 statement, QuoteData item) {
            // Parameters 1 to 5 follow the column list in d(). Reordering either side without the
            // other shifts values into the wrong columns.
            if (item.getSymbol() == null) {
               statement.K(1);
            } else {
               statement.l(1, item.getSymbol());
            }

            statement.N(2, item.getLast());
            statement.h0(3, item.getTime());
            statement.N(4, item.getClosePrev());
            statement.h0(5, item.getLastSync());
         }
      };
   }

   @Override
   protected void replaceSymbols(List<String> symbols) {
      // Deletes every row whose symbol is not in the list, so afterwards quote_data holds only
      // listed symbols. e_2.a gets the list size for the parentheses. Binding then starts at
      // position 1 in iteration order, e.g. three symbols take positions 1, 2 and 3.
      this.database.b();
      StringBuilder builder = androidx.room.s.e_2.b();
      builder.append("DELETE FROM quote_data where symbol not in (");
      androidx.room.s.e_2.a(builder, symbols.size());
      builder.append(")");
      c.o.a.f_2 statement = this.database.d(builder.toString());
      Iterator iterator = symbols.iterator();

      int index;
      for(index = 1; iterator.hasNext(); ++index) {
         String symbol = (String)iterator.next();
         if (symbol == null) {
            statement.K(index);
         } else {
            statement.l(index, symbol);
         }
      }

      // All parameters are bound before c(). u() is reached only if z() returns without throwing,
      // and g() runs either way.
      this.database.c();

      try {
         statement.z();
         this.database.u();
      } finally {
         this.database.g();
      }

   }

   @Override
   protected List<QuoteData> queryQuotes() {
      l query = l.a("SELECT * FROM quote_data", 0);
      this.database.b();
      Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);

      ArrayList result;
      try {
         int symbolIndex = androidx.room.s.b_2.c(cursor, "symbol");
         int lastIndex = androidx.room.s.b_2.c(cursor, "last");
         int timeIndex = androidx.room.s.b_2.c(cursor, "time");
         int closePrevIndex = androidx.room.s.b_2.c(cursor, "closePrev");
         int lastSyncIndex = androidx.room.s.b_2.c(cursor, "lastSync");
         // Capacity comes from getCount, so the list never resizes. Rows keep whatever order the
         // unordered SELECT yields.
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
         // query.j() runs after the cursor is closed, even when reading throws.
         query.j();
      }

      return result;
   }

   @Override
   protected LiveData<List<QuoteData>> queryQuotesLive() {
      l query = l.a("SELECT * FROM quote_data", 0);
      return this.database.i().d(new String[]{"quote_data"}, false, new Callable<List<QuoteData>>() {
         @Override
         protected void finalize() {
            query.j();
         }

         // call() closes only its cursor and keeps query for later calls. query.j() is left to
         // finalize.
         @Override
         public List<QuoteData> call() {
            Cursor cursor = androidx.room.s.c_2.b(database, query, false, null);

            try {
               int symbolIndex = androidx.room.s.b_2.c(cursor, "symbol");
               int lastIndex = androidx.room.s.b_2.c(cursor, "last");
               int timeIndex = androidx.room.s.b_2.c(cursor, "time");
               int closePrevIndex = androidx.room.s.b_2.c(cursor, "closePrev");
               int lastSyncIndex = androidx.room.s.b_2.c(cursor, "lastSync");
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
      this.database.b();
      this.database.c();

      try {
         this.insertionAdapter.h(quotes);
         this.database.u();
      } finally {
         this.database.g();
      }

   }
}
