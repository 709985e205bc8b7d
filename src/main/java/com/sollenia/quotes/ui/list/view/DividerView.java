/*
 * Non-clickable, full-width view for divider rows. On versions before Lollipop it sets the divider
 * color as its own background; on later versions it sets no background color. bindItem only checks
 * the item type, since a divider has no data to show.
 */
package com.sollenia.quotes.ui.list.view;

import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.sollenia.quotes.R;
import com.sollenia.quotes.ui.list.item.DividerItem;
import com.sollenia.quotes.ui.list.item.Item;

import androidx.core.content.ContextCompat;

public final class DividerView extends ItemView {

    public DividerView(@NonNull Context context) {
        super(context, R.layout.list_item_divider);

        setClickable(false);

        // below Lollipop the divider color is set as the view background
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int color = ContextCompat.getColor(context, R.color.listDivider);
            setBackgroundColor(color);
        }
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void bindItem(@NonNull Item item) {
        if (!(item instanceof DividerItem)) {
            // Any other item type throws a checked Exception without declaring it, through
            // rethrow. rethrow never returns, so the throw keyword here only satisfies the
            // compiler.
            throw rethrow(new Exception("bad item type: " + item.getClass().getSimpleName() + " (DividerItem expected)"));
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
