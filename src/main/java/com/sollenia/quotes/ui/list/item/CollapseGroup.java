/*
 * Collapses a group item when applied to it and leaves any other item unchanged. The shared
 * INSTANCE is passed to GroupItem.forEachItem so a whole subtree can be collapsed in one walk.
 */
package com.sollenia.quotes.ui.list.item;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class CollapseGroup implements Function1<Item, Unit> {
    public static final CollapseGroup INSTANCE = new CollapseGroup();

    CollapseGroup() {
    }

    public final void collapse(@NonNull Item item) {
        if (item instanceof GroupItem) {
            GroupItem groupItem = (GroupItem) item;
            groupItem.setExpanded(false);
        }

    }

    @Override
    public Unit invoke(Item item) {
        collapse(item);
        return Unit.INSTANCE;
    }
}
