/*
 * Shows and cancels notifications through NotificationManagerCompat, creating each notification's
 * channel on first use. showNotification reads the channel id from the notification. On Android O
 * and later, ensureChannel creates that channel with high importance and a name from
 * getChannelNameRes. The id is then remembered, so later notifications on the same channel skip
 * creation. Only the application context is kept, not the context passed in.
 */
package com.sollenia.quotes.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.sollenia.quotes.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashSet;

public final class NotificationHelper {
    private static final LogTag logTag = new LogTag(NotificationHelper.class);

    private final Context appContext;
    /**
     * Channel ids already created by this instance; guarded by the class-wide lock in
     * ensureChannel.
     */
    private HashSet<String> createdChannels;

    public NotificationHelper(Context context) {
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNull(applicationContext);
        this.appContext = applicationContext;
        this.createdChannels = new HashSet<>();
    }

    private final void ensureChannel(String channelId) throws Exception {
        synchronized (NotificationHelper.class) {
            // Below Android O channels don't exist, so nothing is created or recorded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !this.createdChannels.contains(channelId)) {
                NotificationManager systemService = this.appContext.getSystemService(NotificationManager.class);
                Intrinsics.checkNotNull(systemService);
                systemService.createNotificationChannel(new NotificationChannel(channelId, this.appContext.getText(getChannelNameRes(channelId)), NotificationManager.IMPORTANCE_HIGH));
                // Recorded only after creation succeeds, so an id whose name lookup throws is
                // never marked as created.
                this.createdChannels.add(channelId);
            }
        }
    }

    public final int getChannelNameRes(String channelId) throws Exception {
        // Any other id throws, so every new channel needs a name resource mapped here.
        switch (channelId) {
            case "price_change":
                return R.string.price_change_notif_channel;
            case "error_reports":
                return R.string.error_report_notif_channel;
        }
        throw new Exception("unknown channel: " + channelId);
    }

    public final void cancel(int id) {
        NotificationManagerCompat.from(this.appContext).cancel(id);
    }

    public final void showNotification(int id, Notification notification) throws Exception {
        String channelId = NotificationCompat.getChannelId(notification);
        // A notification without a channel id is posted with no channel setup; an unknown channel
        // id throws here before anything is posted.
        if (channelId != null) {
            ensureChannel(channelId);
        }
        NotificationManagerCompat.from(this.appContext).notify(id, notification);
    }
}
