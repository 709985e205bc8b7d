/*
 * Group node of the list tree that owns its children, tracks expanded and complete flags, and
 * flattens itself into the display list through collectInto. When expanded, it emits one loading
 * placeholder until every child is displayable, then the children in order, and then a trailing
 * divider while the group is incomplete. addChild keeps each item under a single parent and keeps
 * sibling ids unique. toggleExpanded collapses every descendant when the group closes.
 */
package com.sollenia.quotes.ui.list.item;

import androidx.annotation.NonNull;

import kotlin.collections.CollectionsKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GroupItem extends Item {

    private final List<Item> children = new ArrayList<>();
    private boolean expanded = false;
    private boolean complete = false;

    /**
     * Created on first use with this group as parent, so the same placeholder instance is reused
     * on every flatten and its path runs through this group.
     */
    private final Lazy<LoadingItem> loadingLazy = LazyKt.lazy(new Function0<LoadingItem>() {
        @Override
        public LoadingItem invoke() {
            LoadingItem child = new LoadingItem();
            child.setParent(GroupItem.this);
            return child;
        }
    });

    private final Lazy<DividerItem> moreLazy = LazyKt.lazy(new Function0<DividerItem>() {
        @Override
        public DividerItem invoke() {
            DividerItem child = new DividerItem();
            child.setParent(GroupItem.this);
            return child;
        }
    });

    /**
     * Ids of children added through addChild, checked so that a second child with the same id is
     * rejected.
     */
    private final HashSet<String> ids = new HashSet<>();

    public GroupItem(@NonNull String id, @NonNull ItemType type) {
        super(type, id);
    }

    private LoadingItem getLoadingItem() {
        return loadingLazy.getValue();
    }

    private DividerItem getMoreItem() {
        return moreLazy.getValue();
    }

    @Override
    public void collectInto(@NonNull List<Item> items) {
        // The group's own row shows while collapsed, or while expanded but incomplete; an expanded
        // and complete group shows only its contents.
        if (!expanded || !complete) {
            super.collectInto(items);
        }
        if (expanded) {
            // A single non-displayable child (for QuoteItem, one without a category yet) replaces
            // all the children with the loading placeholder.
            Item collapsedChild = null;
            for (Item child : getChildren()) {
                if (!child.isDisplayable()) {
                    collapsedChild = child;
                    break;
                }
            }
            boolean loading = collapsedChild != null;
            if (loading){
                items.add(getLoadingItem());
            } else {
                for (Item child : getChildren()) {
                    // Selection is cleared on each child before collecting, so only the marker set
                    // below stays set after a re-flatten.
                    child.setSelected(false);
                    child.collectInto(items);
                }
            }
            if (!complete) {
                items.add(getMoreItem());
            }
            // The check looks at the whole list, including rows collected before this group: if it
            // ends in a divider, the row just before that divider is marked selected. For example,
            // [header, quoteA, divider] selects quoteA.
            Item last = CollectionsKt.lastOrNull(items);
            if (last instanceof DividerItem) {
                items.get(CollectionsKt.getLastIndex(items) - 1).setSelected(true);
            }
        }
    }

    public final void addChild(@NonNull Item child) {
        // An item can belong to only one group; adding an item that already has a parent throws
        // IllegalStateException naming both ids.
        if (!(child.getParent() == null)) {
            String message = "item already has parent (itemId=" + child.getId() + ", groupId=" + getId() +")";
            throw new IllegalStateException(message.toString());
        }
        if (ids.contains(child.getId())){
            String message = "duplicated item id (itemId=" + child.getId() + ", groupId=" + getId() +")";
            throw new IllegalStateException(message.toString());
        }
        ids.add(child.getId());
        child.setParent(this);
        children.add(child);

    }

    /**
     * Applies fn to each descendant depth-first, each parent before its children. With
     * expandedOnly true, the children of collapsed subgroups are skipped, but the subgroup itself
     * is still visited.
     */
    public final void forEachItem(boolean expandedOnly, Function1<? super Item, Unit> fn) {
        for (Item child : getChildren()) {
            fn.invoke(child);
            if (child instanceof GroupItem) {
                GroupItem groupItem = (GroupItem) child;
                if (!expandedOnly || groupItem.expanded) {
                    groupItem.forEachItem(expandedOnly, fn);
                }
            }
        }
    }

    @NonNull
    public final List<Item> getChildren() {
        return children;
    }

    public final boolean hasChildren() {
        return !getChildren().isEmpty();
    }


    public final boolean isExpanded() {
        return this.expanded;
    }

    public final boolean isComplete() {
        return this.complete;
    }

    public final void setExpanded(boolean b) {
        this.expanded = b;
    }

    public final void setComplete(boolean b) {
        this.complete = b;
    }

    /**
     * Closing collapses nested groups at every depth, so reopening shows its subgroups closed;
     * opening leaves the children's flags as they were.
     */
    public final void toggleExpanded() {
        final boolean expand = !isExpanded();
        this.setExpanded(expand);
        if (!expand) {
            forEachItem(false, CollapseGroup.INSTANCE);
        }

    }

}
