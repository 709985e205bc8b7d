/*
 * Defines watchlist access as public entry points over protected query and write hooks that a
 * storage subclass implements. Most public methods forward to one hook. deleteFromWatchlist and
 * reorderItems combine hooks: after a removal, the remaining items are renumbered so their orders
 * run 0, 1, 2 with no gap. Both are overridable, so a subclass can add a transaction around the
 * steps.
 */
package com.sollenia.quotes.db;

import androidx.lifecycle.LiveData;

import com.sollenia.quotes.util.LogTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class WatchlistDao {

   public static final WatchlistDao.Companion Companion = new WatchlistDao.Companion();
   private static final LogTag LOG = new LogTag(WatchlistDao.class);

   public static final LogTag getLogger() {
      return LOG;
   }

   /**
    * The removal runs first so that the renumbering reads the list without the removed item.
    * Example: orders 0, 1, 2, removing the item at 1 leaves 0 and 2, which are renumbered to 0 and
    * 1 with one item saved.
    */
   public void deleteFromWatchlist(String quoteId) {
      this.runRemove(quoteId);
      this.reorderItems();
   }

   public final List<WatchlistItem> getAll() {
      List<WatchlistItem> items = this.queryAll();
      return items;
   }

   public final void insertWatchlist(List<WatchlistItem> items) {
      this.runInsert(items);
   }

   public final LiveData<List<WatchlistItem>> observeAll() {
      LiveData<List<WatchlistItem>> data = this.observeAllLive();
      return data;
   }

   public final int reorderAndCount() {
      int changed = this.reorderItems();
      return changed;
   }

   // Renumbers items by their current position and saves those whose order changed.
   protected int reorderItems() {
      // New positions follow the iteration order of queryAll, so it must return items sorted by
      // order for renumbering to keep their sequence.
      Iterable items = this.queryAll();
      ArrayList changed = new ArrayList();
      Iterator iterator = items.iterator();

      int index;
      for(index = 0; iterator.hasNext(); ++index) {
         Object next = iterator.next();
         // index only goes negative after int overflow. The Kotlin helper then throws, so the
         // throw null after it is never reached.
         if (index < 0) {
            kotlin.collections.CollectionsKt.throwIndexOverflow();
            throw null;
         }

         WatchlistItem item = (WatchlistItem)next;
         int oldOrder = item.getOrder();
         item.setOrder(index);
         boolean orderChanged;
         if (item.getOrder() != oldOrder) {
            orderChanged = true;
         } else {
            orderChanged = false;
         }

         if (orderChanged) {
            changed.add(next);
         }
      }

      // Nothing is written when every order already matches. Example: stored orders 0, 2, 3 become
      // 0, 1, 2, so two items are saved and 2 is returned.
      if (!changed.isEmpty()) {
         this.runUpdate(changed);
      }

      return changed.size();
   }

   public final void updateAll(List<WatchlistItem> items) {
      this.runUpdate(items);
   }

   public final void updateTitle(String quoteId, String title) {
      this.runUpdateTitle(quoteId, title);
   }

   protected abstract List<WatchlistItem> queryAll();

   protected abstract LiveData<List<WatchlistItem>> observeAllLive();

   protected abstract void runInsert(List<WatchlistItem> items);

   protected abstract void runRemove(String quoteId);

   protected abstract void runUpdate(List<WatchlistItem> items);

   protected abstract void runUpdateTitle(String quoteId, String title);

   public static final class Companion {

      private Companion() {}

      public final LogTag getLogger() {
         return WatchlistDao.getLogger();
      }
   }
}
