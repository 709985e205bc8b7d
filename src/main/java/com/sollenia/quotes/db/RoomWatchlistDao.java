package com.sollenia.quotes.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.l;
import androidx.room.p;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room-backed WatchlistDao for the watchlist table. Reads return rows sorted by the order column.
 */
public final class RoomWatchlistDao extends WatchlistDao {

   private final androidx.room.i database;
   private final p deleteStatement;
   private final androidx.room.b_2<WatchlistItem> insertionAdapter;
   private final androidx.room.b_2<WatchlistItem> replaceAdapter;
   private final p updateTitleStatement;

   public RoomWatchlistDao(androidx.room.i db) {
      this.database = db;
      this.insertionAdapter = new androidx.room.b_2<WatchlistItem>(db) {
         @Override
         public String d() {
            // nullif(?, 0) writes an id of 0 as NULL, so an item whose id was never set is stored
            // without an explicit id. OR ABORT makes a conflicting row fail the insert rather than
            // replace anything.
            return "INSERT OR ABORT INTO `watchlist` (`id`,`quoteId`,`order`,`title`) VALUES (nullif(?, 0),?,?,?)";
         }

         @Override
         public void g(c.o.a.f_2 statement, WatchlistItem item) {
            // Parameter positions 1 to 4 follow the column list id, quoteId, order, title.
            statement.h0(1, item.getId());
            if (item.getQuoteId() == null) {
               statement.K(2);
            } else {
               statement.l(2, item.getQuoteId());
            }

            statement.h0(3, item.getOrder());
            if (item.getTitle() == null) {
               statement.K(4);
            } else {
               statement.l(4, item.getTitle());
            }

         }
      };
      this.replaceAdapter = new androidx.room.b_2<WatchlistItem>(db) {
         @Override
         public String d() {
            // Same columns and binding as the insert adapter, but OR REPLACE overwrites a
            // conflicting row. runUpdate relies on this to save changed items, including the new
            // orders from reorderItems.
            return "INSERT OR REPLACE INTO `watchlist` (`id`,`quoteId`,`order`,`title`) VALUES (nullif(?, 0),?,?,?)";
         }

         @Override
         public void g(c.o.a.f_2 statement, WatchlistItem item) {
            statement.h0(1, item.getId());
            if (item.getQuoteId() == null) {
               statement.K(2);
            } else {
               statement.l(2, item.getQuoteId());
            }

            statement.h0(3, item.getOrder());
            if (item.getTitle() == null) {
               statement.K(4);
            } else {
               statement.l(4, item.getTitle());
            }

         }
      };
      this.deleteStatement = new p(db) {
         @Override
         public String d() {
            return "DELETE FROM watchlist WHERE quoteId = ?";
         }
      };
      this.updateTitleStatement = new p(db) {
         @Override
         public String d() {
            // title is parameter 1 and quoteId is parameter 2, matching the binding order in
            // runUpdateTitle.
            return "UPDATE watchlist SET title= ? WHERE quoteId = ?";
         }
      };
   }

   @Override
   public void deleteFromWatchlist(String quoteId) {
      // Puts the base removal and renumbering inside one c()/u()/g() bracket. u() is reached only
      // if both steps return without throwing, and g() runs either way.
      this.database.c();

      try {
         super.deleteFromWatchlist(quoteId);
         this.database.u();
      } finally {
         this.database.g();
      }

   }

   @Override
   protected List<WatchlistItem> queryAll() {
      // `order` is quoted because ORDER is an SQL keyword.
      l query = l.a("SELECT * FROM watchlist order by `order`", 0);
      this.database.b();
      Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);

      ArrayList result;
      try {
         int idIndex = androidx.room.s.b_2.c(cursor, "id");
         int quoteIdIndex = androidx.room.s.b_2.c(cursor, "quoteId");
         int orderIndex = androidx.room.s.b_2.c(cursor, "order");
         int titleIndex = androidx.room.s.b_2.c(cursor, "title");
         ArrayList list = new ArrayList(cursor.getCount());

         while(cursor.moveToNext()) {
            String quoteId = cursor.getString(quoteIdIndex);
            WatchlistItem item = new WatchlistItem(quoteId, cursor.getInt(orderIndex), cursor.getString(titleIndex));
            // id is not a constructor argument, so it is set afterwards. Without this, every item
            // read back keeps id 0, and its next write sends NULL for id.
            item.setId(cursor.getLong(idIndex));
            list.add(item);
         }

         result = list;
      } finally {
         cursor.close();
         query.j();
      }

      return result;
   }

   @Override
   protected LiveData<List<WatchlistItem>> observeAllLive() {
      l query = l.a("SELECT * FROM watchlist order by `order`", 0);
      // Same mapping as queryAll. call() closes only its cursor, and query.j() is left to
      // finalize.
      return this.database.i().d(new String[]{"watchlist"}, false, new Callable<List<WatchlistItem>>() {
         @Override
         public List<WatchlistItem> call() {
            Cursor cursor = androidx.room.s.c_2.b(database, query, false, null);

            try {
               int idIndex = androidx.room.s.b_2.c(cursor, "id");
               int quoteIdIndex = androidx.room.s.b_2.c(cursor, "quoteId");
               int orderIndex = androidx.room.s.b_2.c(cursor, "order");
               int titleIndex = androidx.room.s.b_2.c(cursor, "title");
               ArrayList list = new ArrayList(cursor.getCount());

               while(cursor.moveToNext()) {
                  String quoteId = cursor.getString(quoteIdIndex);
                  WatchlistItem item = new WatchlistItem(quoteId, cursor.getInt(orderIndex), cursor.getString(titleIndex));
                  item.setId(cursor.getLong(idIndex));
                  list.add(item);
               }

               return list;
            } finally {
               cursor.close();
            }
         }

         @Override
         protected void finalize() {
            query.j();
         }
      });
   }

   @Override
   protected int reorderItems() {
      // Wraps the base read, renumber and write between one c() and g(), so reading and saving the
      // orders happen inside the same bracket.
      this.database.c();

      int changed;
      try {
         changed = super.reorderItems();
         this.database.u();
      } finally {
         this.database.g();
      }

      return changed;
   }

   @Override
   protected void runRemove(String quoteId) {
      this.database.b();
      c.o.a.f_2 statement = this.deleteStatement.a();
      if (quoteId == null) {
         statement.K(1);
      } else {
         statement.l(1, quoteId);
      }

      this.database.c();

      try {
         statement.z();
         this.database.u();
      } finally {
         this.database.g();
         // The statement goes back through f() after g(), even when z() throws.
         this.deleteStatement.f(statement);
      }

   }

   @Override
   protected void runInsert(List<WatchlistItem> items) {
      this.database.b();
      this.database.c();

      try {
         this.insertionAdapter.h(items);
         this.database.u();
      } finally {
         this.database.g();
      }

   }

   @Override
   protected void runUpdate(List<WatchlistItem> items) {
      this.database.b();
      this.database.c();

      try {
         this.replaceAdapter.h(items);
         this.database.u();
      } finally {
         this.database.g();
      }

   }

   @Override
   protected void runUpdateTitle(String quoteId, String title) {
      this.database.b();
      c.o.a.f_2 statement = this.updateTitleStatement.a();
      // Binds title first and quoteId second, matching the UPDATE text.
      if (title == null) {
         statement.K(1);
      } else {
         statement.l(1, title);
      }

      if (quoteId == null) {
         statement.K(2);
      } else {
         statement.l(2, quoteId);
      }

      this.database.c();

      try {
         statement.z();
         this.database.u();
      } finally {
         this.database.g();
         this.updateTitleStatement.f(statement);
      }

   }
}
