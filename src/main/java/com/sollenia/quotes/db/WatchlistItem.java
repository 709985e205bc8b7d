/*
 * Represents one watchlist entry: a quote id string, its position, an optional title, a database
 * id, and a Quote parsed lazily from the quote id. equals, hashCode and copy use only quoteId,
 * order and title. So two items that differ only in id compare equal, and a copy starts with id 0
 * and no parsed quote.
 */
package com.sollenia.quotes.db;

import com.sollenia.quotes.source.Quote;

import kotlin.jvm.internal.Intrinsics;

public final class WatchlistItem {

   /**
    * The constructor does not set this. It stays 0 until storage calls setId.
    */
   private long id;
   private Quote quote;
   private String quoteId;
   private int order;
   private String title;


   public WatchlistItem(String quoteId, int order, String title) {
      this.quoteId = quoteId;
      this.order = order;
      this.title = title;
   }

   /**
    * Each set bit in mask keeps the item's own value: 1 for quoteId, 2 for order, 4 for title.
    * With mask 5, only order comes from the argument.
    */
   public static WatchlistItem copy$default(WatchlistItem item, String quoteId, int order, String title, int mask, Object marker) {
      if ((mask & 1) != 0) {
         quoteId = item.quoteId;
      }

      if ((mask & 2) != 0) {
         order = item.order;
      }

      if ((mask & 4) != 0) {
         title = item.title;
      }

      return item.copy(quoteId, order, title);
   }

   public final WatchlistItem copy(String quoteId, int order, String title) {
      return new WatchlistItem(quoteId, order, title);
   }

   public final long getId() {
      return this.id;
   }

   public final int getOrder() {
      return this.order;
   }

   /**
    * The first caller parses quoteId while holding the item's lock and caches the result. The
    * second null check stops two threads from both parsing, and later calls return the cached
    * Quote without locking.
    */
   public final Quote getQuote() {
      Quote quote = this.quote;
      if (quote == null) {
         synchronized(this) {
            quote = this.quote;
            if (quote == null) {
               quote = Quote.parser.parse(this.quoteId);
               this.quote = quote;
            }
         }
      }

      return quote;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof WatchlistItem) {
            WatchlistItem item = (WatchlistItem)other;
            if (Intrinsics.areEqual(this.quoteId, item.quoteId) && this.order == item.order && Intrinsics.areEqual(this.title, item.title)) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   public final String getQuoteId() {
      return this.quoteId;
   }

   public final String getTitle() {
      return this.title;
   }

   public final void setId(long id) {
      this.id = id;
   }

   @Override
   public int hashCode() {
      String quoteId = this.quoteId;
      int result = ((quoteId != null ? quoteId.hashCode() : 0) * 31 + this.order) * 31;
      String title = this.title;
      return result + (title != null ? title.hashCode() : 0);
   }

   public final void setOrder(int order) {
      this.order = order;
   }

   @Override
   public String toString() {
      return "WatchlistItem(quoteId=" + this.quoteId + ", order=" + this.order + ", title=" + this.title + ")";
   }

}
