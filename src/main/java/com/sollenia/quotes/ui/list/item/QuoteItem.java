/*
 * List row for one quote, which takes its id from the source Quote and may hold its watchlist
 * entry. The item is displayable only once a category is set, and until then its parent group
 * shows a loading row instead. isContentChanged drives list diffing by comparing the category, the
 * watchlist entry, the favorite flag and the selection.
 */
package com.sollenia.quotes.ui.list.item;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollenia.quotes.db.QuoteData;
import com.sollenia.quotes.db.WatchlistItem;
import com.sollenia.quotes.source.Quote;

import kotlin.jvm.internal.Intrinsics;

public final class QuoteItem extends Item {

    private boolean favorite;
    private QuoteData category;

    @NonNull
    private final Quote entry;
    @Nullable
    private final WatchlistItem quote;

    public QuoteItem(@NonNull Quote entry, @Nullable WatchlistItem quote) {
        super(ItemType.QUOTE, entry.getId());
        this.entry = entry;
        this.quote = quote;
    }

    @Override
    public boolean isContentChanged(@NonNull Item other) {
        if (other instanceof QuoteItem) {
            QuoteItem quoteItem = (QuoteItem) other;
            if (Intrinsics.areEqual(quoteItem.category, this.category)) {
                WatchlistItem quoteEntity = quoteItem.quote;
                // the other quote takes this quote's order before comparing
                WatchlistItem copied = quoteEntity == null || this.quote == null ? quoteEntity :
                        quoteEntity.copy(quoteEntity.getQuoteId(), this.quote.getOrder(), quoteEntity.getTitle());

                // Because the order is equalized first, a reorder alone is not a content change:
                // entries that differ only in order, such as 2 versus 5, compare equal. If either
                // entry is null, the two entries are compared as they are.
                return !Intrinsics.areEqual(copied, this.quote) || quoteItem.favorite != this.isFavorite() || other.isSelected() != this.isSelected();
            }
        }
        // A different item class or a different category always counts as changed.
        return true;
    }

    @Override
    public boolean isDisplayable() {
        return this.category != null;
    }

    @Nullable
    public final QuoteData getCategory() {
        return category;
    }

    public final void setCategory(QuoteData category) {
        this.category = category;
    }

    @NonNull
    public final Quote getEntry() {
        return entry;
    }

    @Nullable
    public final WatchlistItem getQuote() {
        return quote;
    }

    public final boolean hasQuote() {
        return this.quote != null;
    }

    public final boolean isFavorite() {
        return favorite;
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }



}
