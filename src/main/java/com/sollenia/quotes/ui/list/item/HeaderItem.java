package com.sollenia.quotes.ui.list.item;

import androidx.annotation.NonNull;

public final class HeaderItem extends Item {

    private final int level;

    public HeaderItem(int level) {
        // The level doubles as the id, so two headers with the same level match by id.
        super(ItemType.HEADER, String.valueOf(level));
        this.level = level;
    }

    @Override
    public boolean isContentChanged(@NonNull Item other) {
        return false;
    }

    public final int getLevel() {
        return level;
    }

}
