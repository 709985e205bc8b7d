/*
 * Builds, posts or cancels the single price-change notification, which always uses id 1.
 * postUpdate maps each item's quote id to its entry date and builds a colored summary through
 * buildSummary. It attaches a launch broadcast and a dismiss broadcast that carries the same map
 * encoded, shows the notification, and then stores the map as app.notifier.showingNotifs. An empty
 * item list cancels the notification and stores an empty map, so the stored showing set always
 * matches what was last posted.
 */
package com.sollenia.quotes.notif

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.db.QuoteData
import com.sollenia.quotes.source.Quote
import com.sollenia.quotes.source.SourceCache
import com.sollenia.quotes.ui.widgets.QuoteItem
import com.sollenia.quotes.util.analytics.AnalyticsEvents
import e.d.a.a.log.Log2
import org.joda.time.LocalDate

class PriceChangeNotifier(private val context: Context) {
    private val quoteSource = SourceCache(context)
    /**
     * Resolved once at construction and passed to QuoteItem.pickByState to color each percent
     * span.
     */
    private val colorUp = ContextCompat.getColor(context, R.color.changeUp)
    private val colorDown = ContextCompat.getColor(context, R.color.changeDown)
    private val colorNeutral = ContextCompat.getColor(context, R.color.textSecondary)

    data class NotifItem(val quote: Quote, val data: QuoteData) {
        // Pairs the data time with the quote time zone. This value is stored per quote id in the
        // showing and hidden maps.
        val entry = LocalDate(data.time, quote.timeZone)

        override fun toString(): String = "Notif(quote=$quote, data=$data)"
    }

    /**
     * Returns the styled notification text and a plain log string built in the same loop. For two
     * items the text reads title, space, percent, then ", " and the second title and percent, with
     * only the percent spans colored.
     */
    private fun buildSummary(items: List<NotifItem>): Pair<CharSequence, String> {
        // One timestamp is shared by every QuoteItem, so all entries in a summary are formatted
        // against the same moment.
        val now = System.currentTimeMillis()
        val res = SpannableStringBuilder()
        val details = StringBuffer()

        for (item in items) {
            val viewQuote = QuoteItem(quoteSource, item.quote, item.data, null, now)

            if (res.isNotEmpty()) res.append(", ")
            res.append(SpannableString("${viewQuote.title} "))

            val num = SpannableString(viewQuote.formatPercent())
            val color = viewQuote.pickByState(colorUp, colorDown, colorNeutral)
            num.setSpan(ForegroundColorSpan(color), 0, num.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            res.append(num)

            if (details.isNotEmpty()) details.append(", ")
            // Each log entry has the form "id: total percent (entry date)".
            details.append("${item.quote.id}: ${viewQuote.formatTotal()} ${viewQuote.formatPercent()} (${item.entry})")
        }
        return Pair(res, details.toString())
    }

    fun postUpdate(items: List<NotifItem>) {
        // Map each quote id to its notif entry
        val keys = mutableMapOf<String, LocalDate>()

        // If two items share a quote id, the later item's entry overwrites the earlier one.
        for (item in items) {
            keys[item.quote.id] = item.entry
        }

        // Update notifications
        val app = context.applicationContext as App
        var logLine: String

        if (items.isNotEmpty()) {
            val (summaryText, summaryLog) = buildSummary(items)

            val actionIntent = Intent(context, NotifActionReceiver::class.java)
            actionIntent.action = "com.sollenia.quotes.notif.action.ACTION_APP_LAUNCH"

            val dismissIntent = Intent(context, NotifDismissReceiver::class.java)
            dismissIntent.putExtra("EXTRA_NOTIFS", NotifInfoStore.codec.encode(keys))

            // Request code 0 with FLAG_UPDATE_CURRENT reuses the existing PendingIntent and
            // replaces its extras, so dismissal always reports the latest map. The content intent
            // also uses code 0 but targets a different component, so it stays a separate
            // PendingIntent.
            val dismissAction = PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val b = NotificationCompat.Builder(context, "price_change")
            b.setSmallIcon(R.drawable.ic_trending_up_24dp)
            b.setContentTitle(context.getString(R.string.price_change_notif_title))
            b.setContentText(summaryText)
            b.setContentIntent(PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            b.setAutoCancel(true)
            b.setDeleteIntent(dismissAction)
            // Reposting id 1 while it is still visible updates the text without sounding again.
            b.setOnlyAlertOnce(true)
            b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

            val style = NotificationCompat.BigTextStyle()
            style.bigText(summaryText)
            b.setStyle(style)

            // The large launcher icon is set only on API 24 and below.
            if (Build.VERSION.SDK_INT <= 24) {
                b.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            }

            app.notificationHelper.showNotification(1, b.build())

            // Checked before showingNotifs is overwritten below, so the show event is logged only
            // when nothing was showing before, not on each refresh.
            if (app.notifier.showingNotifs.isEmpty()) {
                AnalyticsEvents(context).logNotifShow(keys.keys)
            }

            logLine = "update: $summaryLog"
        } else {
            app.notificationHelper.cancel(1)
            logLine = "update: none"
        }

        Log2.log("notif", logLine)
        // Replaced in both branches, so a cancel also clears the showing set.
        app.notifier.edit { showingNotifs = keys }
    }


}
