/*
 * Handles two broadcast actions sent from the widget's buttons; any other action is ignored. A
 * sync click runs the overdue check, logs a manual sync together with that check's result, and
 * then starts a sync. An app-launch click starts the app's launch intent. Both actions are also
 * logged as widget actions.
 */
package com.sollenia.quotes.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sollenia.quotes.App
import com.sollenia.quotes.util.LogTag
import com.sollenia.quotes.util.analytics.AnalyticsEvents

class WidgetActionReceiver : BroadcastReceiver() {
    companion object {
        private val LOG = LogTag(WidgetActionReceiver::class.java)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val analytics = AnalyticsEvents(context)

        when (intent.action) {
            "com.sollenia.quotes.widget.action.ACTION_SYNC_CLICK" -> {
                (context.applicationContext as App).syncManager.checkOverdue(NoOpStringConsumer()::accept).also {
                    analytics.logManualSync("widget", it)
                }
                (context.applicationContext as App).syncManager.sync(true, "widget")
                analytics.logWidgetAction("sync")
            }
            "com.sollenia.quotes.widget.action.ACTION_APP_LAUNCH" -> {
                context.startActivity((context.applicationContext as App).launchIntent)
                analytics.logWidgetAction("app_launch")
            }
        }
    }

    /**
     * Passed to checkOverdue where a String callback is required but no output is wanted.
     */
    private class NoOpStringConsumer {
        @Suppress("unused_parameter")
        fun accept(s: String) {
        }
    }
}
