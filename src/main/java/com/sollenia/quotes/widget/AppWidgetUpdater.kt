/*
 * Refreshes every placed quote widget from the stored quotes and the current sync state.
 * UpdateHandle builds a new updater for each call, so each refresh reads settings and sync status
 * anew through a fresh WidgetViews. A full update swaps the whole layout and then makes the list
 * reload its rows, while showLoading only overlays the progress indicator.
 */
package com.sollenia.quotes.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import e.d.a.a.log.Log2

class AppWidgetUpdater private constructor(private val context: Context, private val origin: String) {

    private val appWidgetManager = AppWidgetManager.getInstance(context)!!
    private val widgetViews = WidgetViews(context)

    private fun updateWidgets(ids: IntArray) {
        Log2.log("widget", "update (origin=$origin, ids=${ids.joinToString()})")

        // With no stored quotes, the empty layout is used and no list adapter is attached.
        val views: RemoteViews = if ((context.applicationContext as App).database.quoteDao.quotes.isEmpty()) {
            widgetViews.buildEmptyViews()
        } else {
            widgetViews.buildViews().apply {
                setRemoteAdapter(R.id.listView, Intent(context, WidgetItemsService::class.java))
                setScrollPosition(R.id.listView, 0)
            }
        }

        for (id in ids) appWidgetManager.updateAppWidget(id, views)
        // Asks the list adapter to reload its rows, since setting the same adapter intent again
        // need not refetch them.
        appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.listView)
    }

    private fun updateAllWidgets() {
        val ids: IntArray = appWidgetManager.getAppWidgetIds(ComponentName(context, WidgetProvider::class.java))
        updateWidgets(ids)
    }

    private fun showLoadingState() {
        val ids: IntArray = appWidgetManager.getAppWidgetIds(ComponentName(context, WidgetProvider::class.java))
        Log2.log("widget", "update loading (origin=$origin, ids=${ids.joinToString()})")
        if (ids.isEmpty()) return

        // A partial update changes only the views set in the loading RemoteViews, so the attached
        // list and its rows stay in place.
        appWidgetManager.partiallyUpdateAppWidget(ids, widgetViews.buildLoadingViews())
    }

    class UpdateHandle(private val context: Context, private val origin: String) {
        fun update(ids: IntArray) = AppWidgetUpdater(context, origin).updateWidgets(ids)
        fun updateAll() = AppWidgetUpdater(context, origin).updateAllWidgets()
        fun showLoading() = AppWidgetUpdater(context, origin).showLoadingState()
    }
}
