package com.sollenia.quotes.db;

import android.database.Cursor;

import androidx.room.l;

import java.util.Iterator;
import java.util.List;

public final class RoomQuoteHistDao extends QuoteHistDao {

   private final androidx.room.i database;
   private final androidx.room.b_2<QuoteHistRow> insertionAdapter;

   public RoomQuoteHistDao(androidx.room.i db) {
      this.database = db;
      this.insertionAdapter = new androidx.room.b_2<QuoteHistRow>(db) {
         @Override
         public String d() {
            // INSERT OR REPLACE lets a re-sent row overwrite a conflicting stored row instead of
            // failing the batch.
            return "INSERT OR REPLACE INTO `quote_hist` (`symbol`,`period`,`open`,`close`,`high`,`low`) VALUES (?,?,?,?,?,?)";
         }

         @Override
         public void g(c.o.a.f_2 statement, QuoteHistRow row) {
            if (row.getSymbol() == null) {
               statement.K(1);
            } else {
               statement.l(1, row.getSymbol());
            }

            statement.h0(2, row.getPeriod());
            statement.N(3, row.getOpen());
            statement.N(4, row.getClose());
            // high and low are Double and may be null. open and close are primitives and always
            // get a numeric binding.
            if (row.getHigh() == null) {
               statement.K(5);
            } else {
               statement.N(5, row.getHigh());
            }

            if (row.getLow() == null) {
               statement.K(6);
            } else {
               statement.N(6, row.getLow());
            }

         }
      };
   }

   @Override
   public Cursor queryHistory(String symbol) {
      // The caller owns the returned cursor; readHistory closes it after reading.
      l query = l.a("SELECT * FROM quote_hist WHERE symbol = (?)", 1);
      if (symbol == null) {
         query.K(1);
      } else {
         query.l(1, symbol);
      }

      return this.database.r(query);
   }

   @Override
   protected long queryLatestPeriod(String symbol) {
      // Returns the newest period for the symbol, or 0 when it has no rows.
      l query = l.a("SELECT period FROM quote_hist WHERE symbol = (?) ORDER BY period DESC LIMIT 1", 1);
      if (symbol == null) {
         query.K(1);
      } else {
         query.l(1, symbol);
      }

      this.database.b();
      Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);

      try {
         if (cursor.moveToFirst()) {
            long period = cursor.getLong(0);
            return period;
         } else {
            return 0L;
         }
      } finally {
         cursor.close();
         query.j();
      }
   }

   @Override
   protected void runDeleteHistoryBefore(List<String> symbols, long period) {
      this.database.b();
      StringBuilder builder = androidx.room.s.e_2.b();
      // Deletes the listed symbols' rows whose period is at or after the given one. Symbols take
      // positions 1 to size and period takes size + 1; with three symbols, period is bound at
      // position 4.
      builder.append("DELETE FROM quote_hist WHERE symbol in (");
      int size = symbols.size();
      androidx.room.s.e_2.a(builder, size);
      builder.append(")");
      builder.append(" AND period >= (");
      builder.append("?");
      builder.append(")");
      c.o.a.f_2 statement = this.database.d(builder.toString());
      int index = 1;

      String symbol;
      for(Iterator iterator = symbols.iterator(); iterator.hasNext(); ++index) {
         symbol = (String)iterator.next();
         if (symbol == null) {
            statement.K(index);
         } else {
            statement.l(index, symbol);
         }
      }

      statement.h0(size + 1, period);
      this.database.c();

      try {
         statement.z();
         this.database.u();
      } finally {
         this.database.g();
      }

   }

   @Override
   protected void runInsertHistory(List<QuoteHistRow> rows) {
      this.database.b();
      this.database.c();

      try {
         this.insertionAdapter.h(rows);
         this.database.u();
      } finally {
         this.database.g();
      }

   }
}
