/*
 * Divider row item with the default id "divider". Its content never counts as changed, so only
 * identity comparisons decide whether it is updated.
 */
package com.sollenia.quotes.ui.list.item;

import androidx.annotation.NonNull;

public final class DividerItem extends Item {

    public DividerItem(@NonNull String id) {
        super(ItemType.DIVIDER, id);
    }

    public DividerItem() {
        this("divider");
    }

    @Override
    public boolean isContentChanged(@NonNull Item other) {
        return false;
    }

}
