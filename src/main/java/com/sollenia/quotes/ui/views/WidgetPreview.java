/*
 * Shows an in-app copy of the home-screen widget. reloadWidget builds the widget's RemoteViews
 * through WidgetViews, inflates them here and clears their click handlers. It then fills the
 * widget's list through WidgetListAdapter, which drives a QuotesRemoteViewsFactory directly in
 * this process. The constructor runs reloadWidget once, and later calls rebuild the preview with
 * fresh data.
 */
package com.sollenia.quotes.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.sollenia.quotes.R;
import com.sollenia.quotes.ui.widgets.ViewFindersKt;
import com.sollenia.quotes.widget.QuotesRemoteViewsFactory;
import com.sollenia.quotes.widget.WidgetViews;

import org.jetbrains.anko.AsyncKt;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetPreview extends FrameLayout {
    /**
     * Bridges the factory to a plain ListView adapter so the RemoteViews rows can be shown without
     * a widget host.
     */
    public static final class WidgetListAdapter extends BaseAdapter {
        private final QuotesRemoteViewsFactory adapter;
        private final Context context;

        @Override
        public Void getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            return this.adapter.getCount();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RemoteViews remoteViews = this.adapter.getViewAt(position);
            if (remoteViews == null) {
                // Falls back to the factory's loading view when it has no row for this position.
                remoteViews = this.adapter.getLoadingView();
            }
            return remoteViews.apply(this.context, parent);
        }

        public WidgetListAdapter(Context context) {
            this.context = context;
            QuotesRemoteViewsFactory quotesRemoteViewsFactory = new QuotesRemoteViewsFactory(context);
            // Loads the data once here, before the ListView first asks for getCount.
            quotesRemoteViewsFactory.onDataSetChanged();
            this.adapter = quotesRemoteViewsFactory;
        }
    }

    public final void reloadWidget() {
        View widgetView = (new WidgetViews(this.getContext().getApplicationContext())).buildViews().apply(this.getContext().getApplicationContext(), this);
        Iterator iterator = AsyncKt.childrenRecursiveSequence(widgetView).iterator();

        // The preview must not react to clicks the real widget handles.
        while (iterator.hasNext()) {
            View childView = (View) iterator.next();
            // AdapterView rejects setOnClickListener with an exception, so its item listener is
            // cleared instead.
            if (childView instanceof AdapterView) {
                ((AdapterView) childView).setOnItemClickListener(null);
            } else {
                childView.setOnClickListener(null);
            }
        }

        ListView listView = (ListView) ViewFindersKt.findChildView(widgetView, R.id.listView);
        Intrinsics.checkNotNull(listView);
        listView.setAdapter(new WidgetListAdapter(this.getContext().getApplicationContext()));
        FrameLayout container = (FrameLayout) ViewFindersKt.findChildView(this, R.id.widgetPreviewContainer);
        // Clears the previous preview so repeated reloads do not stack copies.
        container.removeAllViews();
        container.addView(widgetView);
    }

    public WidgetPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_preview, this, true);
        // Runs after inflation, because reloadWidget needs the widgetPreviewContainer from that
        // layout.
        this.reloadWidget();
    }
}
