package com.sollenia.quotes.ui.list;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollenia.quotes.db.WatchlistItem;

import java.util.List;

/**
 * Receives list events; items are identified by string ids, and the moved quote's id that comes
 * with a reorder may be null.
 */
public interface ListCallback {

    void onQuotesMissing(@NonNull List<String> symbols);

    void onWatchlistAdd(@NonNull String quoteId);

    void onWatchlistRemove(@NonNull String quoteId);

    void onWatchlistReordered(@NonNull List<WatchlistItem> items, @Nullable String movedQuoteId);

    void onQuoteRename(@NonNull String quoteId, @NonNull String title, @NonNull String defaultTitle);

}
