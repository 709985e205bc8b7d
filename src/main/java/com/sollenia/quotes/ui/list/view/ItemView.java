/*
 * Base FrameLayout for list rows. A subclass passes a layout resource, which is inflated into this
 * view. bind records the position and the item, lets the subclass fill the view through bindItem,
 * and then sets the transition name to the item's path.
 */
package com.sollenia.quotes.ui.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollenia.quotes.ui.list.item.Item;

import androidx.core.view.ViewCompat;

public abstract class ItemView extends FrameLayout {

    private Item item;
    private Integer position;

    public ItemView(@NonNull Context context, @Nullable @LayoutRes Integer layoutId) {
        super(context);
        // A null layout id inflates nothing and leaves the frame empty.
        if (layoutId != null) {
            inflateLayout(layoutId);
        }
    }

    public abstract void bindItem(@NonNull Item item);

    private View inflateLayout(@LayoutRes int layoutId) {
        return LayoutInflater.from(this.getContext()).inflate(layoutId, this, true);
    }

    public final void setPosition(@Nullable Integer position) {
        this.position = position;
    }

    @Nullable
    public final Item getItem() {
        return this.item;
    }

    public final void setItem(@Nullable Item item) {
        this.item = item;
    }

    @Nullable
    public final Integer getPosition() {
        return this.position;
    }

    public final void bind(int position, @NonNull Item item) {
        this.position = position;
        this.item = item;
        this.bindItem(item);
        // getPath throws for an item without a parent, so only items inside a group can be bound
        // without failing here. The call comes after bindItem, so a type mismatch is reported
        // first.
        ViewCompat.setTransitionName(this, item.getPath());
    }

}
