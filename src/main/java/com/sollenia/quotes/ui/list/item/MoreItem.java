/*
 * Group of type MORE with the default id "more"; its direct child count fills the row's label.
 */
package com.sollenia.quotes.ui.list.item;

public final class MoreItem extends GroupItem {

    public MoreItem(String id) {
        super(id, ItemType.MORE);
    }
    public MoreItem() {
        this("more");
    }

}
