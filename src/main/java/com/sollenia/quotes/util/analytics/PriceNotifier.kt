package com.sollenia.quotes.util.analytics

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.sollenia.quotes.App
import com.sollenia.quotes.source.Quote
import com.sollenia.quotes.widget.WidgetUtils
import e.d.a.a.log.Log2
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.LocalTime

class PriceNotifier(private val now: Long) {
    /**
     * 03:00 on now's day, fixed once at construction. isDueForUpdate compares now and the last
     * sync time against it.
     */
    private val dailyCutoff = DateTime(now).withTime(LocalTime(3, 0)).millis

    private fun notificationStatus(context: Context, channelId: String): String {
        val utils = (context.applicationContext as App).utils

        // The in-app setting is checked before any system state. If it is off, the status is
        // disabled_settings whatever the system says.
        return when {
            !utils.notifEnabled -> "disabled_settings"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // A missing channel is not treated as disabled. In that case only the app-wide
                // switch decides.
                val channel = manager.getNotificationChannel(channelId)
                when {
                    channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE -> "disabled_channel"
                    !NotificationManagerCompat.from(context).areNotificationsEnabled() -> "disabled_app"
                    else -> "enabled"
                }
            }
            // Below Android O there are no channels, so only the app-wide switch is checked.
            !NotificationManagerCompat.from(context).areNotificationsEnabled() -> "disabled_app"
            else -> "enabled"
        }
    }

    private fun homePackageName(context: Context): String {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        val resolveInfo = context.packageManager.resolveActivity(intent, 0)
        // Reports "none" when no home activity resolves.
        return resolveInfo?.activityInfo?.packageName
            ?: "none"
    }

    /**
     * Tells whether the daily update is due.
     */
    fun isDueForUpdate(appUpdateTime: Long, lastSyncTime: Long?): Boolean {
        // A null lastSyncTime always gives false. Otherwise now must fall at or after the cutoff
        // and the last sync before it.
        return lastSyncTime != null &&
                now >= dailyCutoff &&
                lastSyncTime < dailyCutoff &&
                Duration(appUpdateTime, now).standardDays > 4
    }

    /**
     * Reports the daily update analytics event.
     *
     * @param context Context.
     * @param updatedQuotes The quotes whose ids are reported.
     */
    fun sendDailyUpdate(context: Context, updatedQuotes: List<Quote>) {
        val quoteCodes = updatedQuotes.map { it.id }

        val analytics = AnalyticsEvents(context)

        // Status is checked for the price_change channel only.
        val notifState = notificationStatus(context, "price_change")
        val widgetCount = WidgetUtils.getWidgetCount(context)

        val utils = (context.applicationContext as App).utils
        val updatePeriod = utils.updatePeriod
        val homePackageName = homePackageName(context)

        analytics.logDailyUpdate(quoteCodes, notifState, widgetCount, updatePeriod, homePackageName)

        Log2.log("sync", "daily_update sent")
    }
}
