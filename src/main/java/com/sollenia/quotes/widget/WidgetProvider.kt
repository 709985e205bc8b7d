/*
 * Keeps a stored count of placed widgets up to date and passes update requests on to
 * AppWidgetUpdater. Every broadcast first goes through the base provider's dispatch. Then the
 * current widget count is compared with the stored one, an added or removed event is logged, and
 * the new count is saved. The log is flushed afterwards.
 */
package com.sollenia.quotes.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import com.sollenia.quotes.App
import com.sollenia.quotes.util.LogTag
import com.sollenia.quotes.util.analytics.AnalyticsEvents

class WidgetProvider : AppWidgetProvider() {
    companion object {
        private val LOG = LogTag(WidgetProvider::class.java)
    }

    /**
     * Equal counts return without writing anything. A jump of more than one logs a single event:
     * stored 1 and now 3 gives one "added" event and stores 3.
     */
    private fun refreshIfCountChanged(context: Context) {
        val newCount = WidgetUtils.getWidgetCount(context)

        val oldCount = (context.applicationContext as App).installInfo.widgetsCount
        if (newCount > oldCount) {
            AnalyticsEvents(context).logWidgetAdded()
        } else if (newCount < oldCount) {
            AnalyticsEvents(context).logWidgetRemoved()
        } else {
            return
        }

        (context.applicationContext as App).installInfo.edit { widgetsCount = newCount }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super first lets onUpdate and the other callbacks run before the count is
        // compared.
        super.onReceive(context, intent)
        refreshIfCountChanged(context)
        (context.applicationContext as App).flushLog()
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray?) {
        // A null id array does nothing; otherwise all ids go to the updater, tagged with the
        // source "provider".
        if (appWidgetIds == null) {
            return
        }

        AppWidgetUpdater.UpdateHandle(context, "provider")
            .update(appWidgetIds)
    }
}
