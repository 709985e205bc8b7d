package com.sollenia.quotes.ui.list.item;

import androidx.annotation.NonNull;

public final class HeaderItem extends Item {

    private final int titleRes;

    public HeaderItem(int titleRes) {
        // The title resource doubles as the id, so two headers with the same title match by id.
        super(ItemType.HEADER, String.valueOf(titleRes));
        this.titleRes = titleRes;
    }

    @Override
    public boolean isContentChanged(@NonNull Item other) {
        return false;
    }

    public final int getTitleRes() {
        return titleRes;
    }

}
