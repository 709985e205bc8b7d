/*
 * Keeps watchlist entries on a RoomDatabase, each with an id, quote id, position and title. Reads
 * return rows sorted by the order column, either once or as LiveData that Room refreshes when the
 * watchlist table changes. New items go in through an INSERT OR ABORT adapter, runUpdate rewrites
 * rows through INSERT OR REPLACE, and removal and title changes use shared statements keyed by
 * quoteId. deleteFromWatchlist and reorderItems wrap the base class's multi-step logic in an outer
 * transaction, and the per-step transactions run inside it.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class RoomWatchlistDao extends WatchlistDao {

   private final RoomDatabase database;
   private final SharedSQLiteStatement deleteStatement;
   private final EntityInsertionAdapter<WatchlistItem> insertionAdapter;
   private final EntityInsertionAdapter<WatchlistItem> replaceAdapter;
   private final SharedSQLiteStatement updateTitleStatement;

   public RoomWatchlistDao(RoomDatabase db) {
      this.database = db;
      this.insertionAdapter = new EntityInsertionAdapter<WatchlistItem>(db) {
         @Override
         public String createQuery() {
            // nullif(?, 0) turns an id of 0 into NULL, so an item whose id was never set is
            // written with a NULL id instead of 0. OR ABORT makes any constraint conflict throw
            // instead of overwriting.
            return "INSERT OR ABORT INTO `watchlist` (`id`,`quoteId`,`order`,`title`) VALUES (nullif(?, 0),?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, WatchlistItem item) {
            statement.bindLong(1, item.getId());
            if (item.getQuoteId() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, item.getQuoteId());
            }

            statement.bindLong(3, item.getOrder());
            if (item.getTitle() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, item.getTitle());
            }

         }
      };
      this.replaceAdapter = new EntityInsertionAdapter<WatchlistItem>(db) {
         @Override
         public String createQuery() {
            // Binds the same way as the insert adapter, but a row that conflicts on a key is
            // replaced. runUpdate relies on this to save changed orders.
            return "INSERT OR REPLACE INTO `watchlist` (`id`,`quoteId`,`order`,`title`) VALUES (nullif(?, 0),?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, WatchlistItem item) {
            statement.bindLong(1, item.getId());
            if (item.getQuoteId() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, item.getQuoteId());
            }

            statement.bindLong(3, item.getOrder());
            if (item.getTitle() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, item.getTitle());
            }

         }
      };
      this.deleteStatement = new SharedSQLiteStatement(db) {
         @Override
         public String createQuery() {
            // Removes every row with the bound quoteId, whether that is none, one or several.
            return "DELETE FROM watchlist WHERE quoteId = ?";
         }
      };
      this.updateTitleStatement = new SharedSQLiteStatement(db) {
         @Override
         public String createQuery() {
            // The title is bound at position 1 and the quoteId at position 2, in that order.
            return "UPDATE watchlist SET title= ? WHERE quoteId = ?";
         }
      };
   }

   @Override
   public void deleteFromWatchlist(String quoteId) {
      // Puts the base removal and renumbering inside one transaction bracket.
      // setTransactionSuccessful() is reached only if both steps return without throwing, and
      // endTransaction() runs either way.
      this.database.beginTransaction();

      try {
         super.deleteFromWatchlist(quoteId);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   protected List<WatchlistItem> queryAll() {
      // order is backtick-quoted because it is an SQL keyword.
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM watchlist order by `order`", 0);
      this.database.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.database, query, false, null);

      ArrayList result;
      try {
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
         int quoteIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "quoteId");
         int orderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "order");
         int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
         ArrayList list = new ArrayList(cursor.getCount());

         while(cursor.moveToNext()) {
            String quoteId = cursor.getString(quoteIdIndex);
            WatchlistItem item = new WatchlistItem(quoteId, cursor.getInt(orderIndex), cursor.getString(titleIndex));
            // The constructor takes no id, so it is set afterwards. Without this, every item would
            // carry id 0, which the adapters' nullif turns into NULL when the item is written
            // back.
            item.setId(cursor.getLong(idIndex));
            list.add(item);
         }

         result = list;
      } finally {
         cursor.close();
         query.release();
      }

      return result;
   }

   @Override
   protected LiveData<List<WatchlistItem>> observeAllLive() {
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM watchlist order by `order`", 0);
      // Same mapping as queryAll. call() closes only its cursor, and query.release() is left to
      // finalize.
      return this.database.getInvalidationTracker().createLiveData(new String[]{"watchlist"}, false, new Callable<List<WatchlistItem>>() {
         @Override
         public List<WatchlistItem> call() {
            // Uses the query acquired in observeAllLive and shared across runs. Only this run's
            // cursor is closed here.
            Cursor cursor = DBUtil.query(database, query, false, null);

            try {
               int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
               int quoteIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "quoteId");
               int orderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "order");
               int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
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
            query.release();
         }
      });
   }

   @Override
   protected int reorderItems() {
      // Wraps the base read, renumber and write between one beginTransaction() and
      // endTransaction(), so reading and saving the orders happen inside the same bracket.
      this.database.beginTransaction();

      int changed;
      try {
         changed = super.reorderItems();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

      return changed;
   }

   @Override
   protected void runRemove(String quoteId) {
      this.database.assertNotSuspendingTransaction();
      SupportSQLiteStatement statement = this.deleteStatement.acquire();
      // A null quoteId binds NULL. Since quoteId = NULL is never true in SQL, nothing is deleted
      // in that case.
      if (quoteId == null) {
         statement.bindNull(1);
      } else {
         statement.bindString(1, quoteId);
      }

      this.database.beginTransaction();

      try {
         statement.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
         // The statement goes back through release() after endTransaction(), even when
         // executeUpdateDelete() throws.
         this.deleteStatement.release(statement);
      }

   }

   @Override
   protected void runInsert(List<WatchlistItem> items) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         // With OR ABORT, one conflicting item throws and endTransaction() rolls back the items
         // inserted before it.
         this.insertionAdapter.insert(items);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   protected void runUpdate(List<WatchlistItem> items) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         // Uses the replace adapter, so an item whose key matches an existing row replaces that
         // row instead of failing.
         this.replaceAdapter.insert(items);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   protected void runUpdateTitle(String quoteId, String title) {
      this.database.assertNotSuspendingTransaction();
      SupportSQLiteStatement statement = this.updateTitleStatement.acquire();
      if (title == null) {
         statement.bindNull(1);
      } else {
         statement.bindString(1, title);
      }

      // As in runRemove, a null quoteId matches no row, so the update changes nothing.
      if (quoteId == null) {
         statement.bindNull(2);
      } else {
         statement.bindString(2, quoteId);
      }

      this.database.beginTransaction();

      try {
         statement.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
         // The statement is returned to the shared slot after endTransaction(), even when the
         // update throws.
         this.updateTitleStatement.release(statement);
      }

   }
}
