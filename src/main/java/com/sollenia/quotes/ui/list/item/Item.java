/*
 * Base node of the list tree: each item has a type, a string id, an optional parent group and a
 * selected flag. Identity across list rebuilds comes from isSameItem, which compares ids along the
 * whole parent chain. isContentChanged returns true by default so that subclasses can narrow it.
 * collectInto adds the item to a flat display list when it is displayable, and getPath builds an
 * id path from the root down to the item.
 */
package com.sollenia.quotes.ui.list.item;

import androidx.annotation.NonNull;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public class Item {

    private final ItemType type;
    private final String id;
    private GroupItem parent;

    private boolean selected;

    public Item(@NonNull ItemType type, @NonNull String id) {
        this.type = type;
        this.id = id;
    }

    public final boolean isSameItem(@NonNull Item other) {
        if (!Intrinsics.areEqual(this.id, other.id)) {
            return false;
        } else {
            GroupItem parentA = this.getParent();
            GroupItem parentB = other.getParent();

            // Recursion climbs both chains together, so two items match only if the ids agree at
            // every level and both chains end at the same depth.
            return (parentA == null && parentB == null) || (parentA != null && parentB != null && parentA.isSameItem(parentB));
        }
    }

    public boolean isContentChanged(@NonNull Item other) {
        return true;
    }

    public void collectInto(@NonNull List<Item> items) {
        if (isDisplayable()) {
            items.add(this);
        }
    }

    public boolean isDisplayable() {
        return true;
    }

    @NonNull
    public final String getPath() {
        // Throws IllegalStateException for an item without a parent. The ids are collected from
        // the item upward, reversed, and joined root first with underscores; for example, quote
        // "x" in group "g" under root "r" gives "r_g_x".
        List path = new ArrayList();
        path.add(this.id);
        GroupItem parent = this.getParent();
        if (!(parent != null)) {
            String message = "parent should not be null (itemId=" + this.id + ")";
            throw new IllegalStateException(message.toString());
        } else {
            while(parent != null) {
                path.add(parent.getId());
                parent = parent.getParent();
            }

            CollectionsKt.reverse(path);
            return CollectionsKt.joinToString(path, "_", "", "", -1, "...", null);
        }
    }

    public final String getId() {
        return id;
    }

    public final ItemType getType() {
        return type;
    }

    public GroupItem getParent() {
        return parent;
    }

    public void setParent(GroupItem parent) {
        this.parent = parent;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

}
