/*
 * View for the loading placeholder row. It inflates its layout, finds the progress bar, and tints
 * the indeterminate drawable white with SRC_IN so only the drawable's shape takes the color.
 * bindItem checks the item type and binds nothing else.
 */
package com.sollenia.quotes.ui.list.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.sollenia.quotes.R;
import com.sollenia.quotes.ui.list.item.Item;
import com.sollenia.quotes.ui.list.item.LoadingItem;
import com.sollenia.quotes.ui.widgets.ViewFindersKt;

import kotlin.jvm.internal.Intrinsics;

public final class LoadingView extends ItemView {

    public LoadingView(@NonNull Context context) {
        super(context, R.layout.list_item_loading);
        View progressView = ViewFindersKt.findChildView(this, R.id.progressBar);
        // Fails at once if the layout has no progressBar child, before the cast and the tint run.
        Intrinsics.checkNotNull(progressView);
        ProgressBar progressBar = (ProgressBar)progressView;
        progressBar.getIndeterminateDrawable().setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void bindItem(@NonNull Item item) {
        if(!(item instanceof LoadingItem)) {
            // Any other item type throws a checked Exception without declaring it, through
            // rethrow, which never returns.
            throw rethrow(new Exception("bad item type: " + item.getClass().getSimpleName() + " (LoadingItem expected)"));
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
