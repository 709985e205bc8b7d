/*
 * Turns the last sync time into a status string based on calendar days between it and now in the
 * default zone: a day count when older than yesterday, otherwise the short clock time with a
 * prefix.
 */
package com.sollenia.quotes.ui.widgets;

import android.content.Context;

import com.sollenia.quotes.R;

import java.text.SimpleDateFormat;

import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public final class SyncTimeFormatter {

    public static String formatSyncTime(Context context, Long lastSync, boolean friendly) {
        if (lastSync == null) {
            return null;
        }
        DateTimeZone zone = DateTimeZone.getDefault();
        LocalDate dateNow = new LocalDate(System.currentTimeMillis(), zone);
        // Counts calendar days, not 24-hour spans: 23:50 yesterday to 00:10 today is 1 day. A sync
        // dated after today gives a negative count and is treated like today.
        int days = Days.daysBetween(new LocalDate(lastSync.longValue(), zone), dateNow).getDays();
        if (days > 1) {
            return context.getResources().getQuantityString(R.plurals.sync_status_suffix_days, days, Integer.valueOf(days));
        }
        String time = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(lastSync);
        if (days < 1) {
            if (friendly) {
                return context.getString(R.string.sync_status_prefix_at, time);
            }
            return time;
        }
        return context.getString(R.string.sync_status_prefix_yesterday, time);
    }
}
