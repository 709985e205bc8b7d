/*
 * Handles the delete broadcast of the price-change notification by decoding the quote-id-to-date
 * map that PriceChangeNotifier encoded into the intent. The map is logged to analytics and to the
 * debug log, then merged into the app notifier's hidden set.
 */
package com.sollenia.quotes.notif

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sollenia.quotes.App
import com.sollenia.quotes.util.analytics.AnalyticsEvents
import e.d.a.a.log.Log2
import org.joda.time.LocalDate

class NotifDismissReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Log dismissal
        val arg = intent.extras!!.getString("EXTRA_NOTIFS")!!
        val hidden: Map<String, LocalDate> = NotifInfoStore.codec.decode(arg)
        AnalyticsEvents(context).logNotifHide(hidden.keys)
        Log2.log("notif", "hidden: " + hidden.entries.joinToString(transform = this::formatEntry))

        // Update notifs
        val app = context.applicationContext as App
        app.notifier.mergeHiddenNotifs(hidden)
    }

    private fun formatEntry(entry: Map.Entry<String, LocalDate>): CharSequence {
        return entry.key + ": " + entry.value
    }

}
