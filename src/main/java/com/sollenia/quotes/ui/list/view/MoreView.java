/*
 * Clickable row for a MoreItem, showing the list_show_more string formatted with the number of the
 * item's direct children. Binding any other item type throws a checked Exception through rethrow.
 */
package com.sollenia.quotes.ui.list.view;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sollenia.quotes.R;
import com.sollenia.quotes.ui.list.item.Item;
import com.sollenia.quotes.ui.list.item.MoreItem;
import com.sollenia.quotes.ui.widgets.ViewFindersKt;

import kotlin.Lazy;

public final class MoreView extends ItemView {

    private final Lazy textView$delegate = ViewFindersKt.lazyChildView(this, R.id.textView);

    private TextView getTextView() {
        return (TextView)textView$delegate.getValue();
    }

    public MoreView(@NonNull Context context) {
        super(context, R.layout.list_item_more);
        setClickable(true);
    }

    @Override
    public void bindItem(@NonNull Item item) {
        if(!(item instanceof MoreItem)) {
            throw rethrow(new Exception("bad item type: " + item.getClass().getSimpleName() + " (MoreGroupItem expected)"));
        }
        TextView textView = this.getTextView();
        // Only direct children are counted, not nested ones; for example, three children with two
        // grandchildren each give the string formatted with 3.
        String text = getResources().getString(R.string.list_show_more, Integer.valueOf(((MoreItem)item).getChildren().size()));
        textView.setText(text);

    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
