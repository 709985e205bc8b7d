package com.sollenia.quotes.ui.list.item;

import androidx.annotation.NonNull;

public final class QuoteGroupItem extends GroupItem {

    private final int count;
    private final int index;
    
    /**
     * The title serves as the group id, so titles must be unique among siblings added through
     * addChild.
     */
    public QuoteGroupItem(@NonNull String title, int count, int index) {
        super(title, ItemType.QUOTE_GROUP);
        this.count = count;
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }

    public final int getCount() {
        return count;
    }

}
