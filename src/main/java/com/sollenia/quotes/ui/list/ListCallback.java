package com.sollenia.quotes.ui.list;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollenia.quotes.db.WatchlistItem;

import java.util.List;

/**
 * Receives list events; items are identified by string ids, and the message that comes with loaded
 * quotes may be null.
 */
public interface ListCallback {

    void onSelectionChanged(@NonNull List<String> selectedIds);

    void onItemLongClick(@NonNull String itemId);

    void onItemClick(@NonNull String itemId);

    void onQuotesLoaded(@NonNull List<WatchlistItem> quotes, @Nullable String message);

    void onQuoteShare(@NonNull String id, @NonNull String text, @NonNull String author);

}
