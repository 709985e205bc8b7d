/*
 * Non-clickable header row that shows the title string resource of a HeaderItem in a text view
 * looked up lazily. Binding any other item type throws a checked Exception through rethrow, which
 * never returns.
 */
package com.sollenia.quotes.ui.list.view;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sollenia.quotes.R;
import com.sollenia.quotes.ui.list.item.HeaderItem;
import com.sollenia.quotes.ui.list.item.Item;
import com.sollenia.quotes.ui.widgets.ViewFindersKt;

import kotlin.Lazy;

public final class HeaderView extends ItemView {

    private final Lazy textView$delegate = ViewFindersKt.lazyChildView(this, R.id.textView);

    private TextView getTextView() {
        return (TextView)textView$delegate.getValue();
    }

    public HeaderView(@NonNull Context context) {
        super(context, R.layout.list_item_header);
        setClickable(false);
    }

    @Override
    public void bindItem(@NonNull Item item) {
        if (!(item instanceof HeaderItem)) {
            throw rethrow(new Exception("bad item type: " + item.getClass().getSimpleName() + " (QuoteGroupItem expected)"));
        }
        TextView textView = this.getTextView();
        HeaderItem header = (HeaderItem)item;
        // Passing an int to setText treats it as a string resource id, so the header shows the
        // localized title.
        textView.setText(header.getTitleRes());
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
