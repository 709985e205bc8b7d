/*
 * Placeholder row with the default id "loading", shown while a group's children cannot display.
 */
package com.sollenia.quotes.ui.list.item;

public final class LoadingItem extends Item {

    public LoadingItem(String id) {
        super(ItemType.LOADING, id);
    }

    public LoadingItem() {
        this("loading");
    }
}
