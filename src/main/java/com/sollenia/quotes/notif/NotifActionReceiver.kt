/*
 * Handles the broadcast sent when the user taps the price-change notification: it starts the app's
 * launch intent and records the tap as an analytics event.
 */
package com.sollenia.quotes.notif

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sollenia.quotes.App
import com.sollenia.quotes.util.LogTag
import com.sollenia.quotes.util.analytics.AnalyticsEvents

class NotifActionReceiver : BroadcastReceiver() {
    companion object {
        private val log = LogTag(NotifActionReceiver::class.java)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Only the launch action set by PriceChangeNotifier is handled; any other action is
        // ignored.
        if ("com.sollenia.quotes.notif.action.ACTION_APP_LAUNCH" == intent.action) {
            // Launch app
            val app = context.applicationContext as App
            context.startActivity(app.launchIntent)

            // Log event
            AnalyticsEvents(context).logNotifAction("app_launch")
        }
    }

}
