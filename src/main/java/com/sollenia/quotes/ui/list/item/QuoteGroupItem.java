package com.sollenia.quotes.ui.list.item;

import androidx.annotation.NonNull;

public final class QuoteGroupItem extends GroupItem {

    private final int titleRes;
    private final int iconRes;
    
    /**
     * The id must be unique among siblings added through addChild. titleRes and iconRes are the
     * string and drawable resources the group row shows.
     */
    public QuoteGroupItem(@NonNull String id, int titleRes, int iconRes) {
        super(id, ItemType.QUOTE_GROUP);
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public final int getIconRes() {
        return iconRes;
    }

    public final int getTitleRes() {
        return titleRes;
    }

}
