/*
 * Builds the quote widget's RemoteViews for the loading, empty and full states. Text and icon
 * sizes grow exponentially with the user's widget text size setting, and the background alpha
 * follows the opacity setting. Sync status, its formatted time and the sync icon are lazy, so the
 * loading and empty builders never read them.
 */
package com.sollenia.quotes.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.RemoteViews
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.sync.SyncStatus
import com.sollenia.quotes.ui.widgets.SyncTimeFormatter
import kotlin.math.pow
import kotlin.math.roundToInt

class WidgetViews constructor(val context: Context) {

    private val zoomLevel = (context.applicationContext as App).utils.widgetTextSize
    /**
     * Each zoom step multiplies sizes by 1.12: zoom 2 gives 1.2544, zoom 0 leaves sizes unchanged,
     * and negative steps shrink them.
     */
    private val scale = 1.12.pow(zoomLevel)

    private val syncStatus: SyncStatus by lazy { (context.applicationContext as App).syncManager.getStatus() }
    private val statusText: String? by lazy { SyncTimeFormatter.formatSyncTime(context, syncStatus.lastSuccessTime, false) }
    private val syncIcon: Bitmap by lazy {
        BitmapHelper.create(
            context,
            R.drawable.ic_sync,
            R.color.widget_secondary,
            R.dimen.sync_button_size,
            scale)
    }

    private val progressBarMaxSize = WidgetUtils.getDimension(context, R.dimen.progress_bar_max_size)
    private val statusTextSize = WidgetUtils.getDimension(context, R.dimen.text_size_widget_status) * scale
    /**
     * Insets the progress bar to match the scaled status text: a max size of 24 and a text size of
     * 12 at zoom 2 give 24 - 15.05 = 8.95, which rounds to 9.
     */
    private val padding = (progressBarMaxSize - statusTextSize).roundToInt()

    /**
     * Both broadcasts use request code 0, and their different actions keep them distinct
     * PendingIntents rather than one replacing the other.
     */
    private val launchIntent = PendingIntent.getBroadcast(context, 0,
        Intent(context, WidgetActionReceiver::class.java)
            .setAction("com.sollenia.quotes.widget.action.ACTION_APP_LAUNCH"),
        // Mutable: it is also the list's template, which Android fills in for each row.
        PendingIntent.FLAG_UPDATE_CURRENT)

    private val syncClickIntent: PendingIntent by lazy {
        PendingIntent.getBroadcast(context, 0,
            Intent(context, WidgetActionReceiver::class.java)
                .setAction("com.sollenia.quotes.widget.action.ACTION_SYNC_CLICK"),
            PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private val widgetAlpha = (context.applicationContext as App).utils.widgetOpacity

    fun buildLoadingViews(): RemoteViews = RemoteViews(context.packageName, R.layout.widget).apply {
        setViewVisibility(R.id.statusIconImageView, View.INVISIBLE)
        setViewVisibility(R.id.progressBar, View.VISIBLE)
        setViewPadding(R.id.progressBarContainer, 0, padding, padding, 0)

        setInt(R.id.widgetBackground, "setImageAlpha", widgetAlpha)
    }

    fun buildEmptyViews(): RemoteViews = RemoteViews(context.packageName, R.layout.widget_empty).apply {
        setOnClickPendingIntent(R.id.rootView, launchIntent)
    }

    fun buildViews(): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget)
        views.setInt(R.id.widgetBackground, "setImageAlpha", widgetAlpha)

        var intent: PendingIntent = launchIntent
        var icon: Bitmap? = null
        var statusMessage: CharSequence? = null

        // A sale takes over the status corner, and its text and icon replace the last sync time
        // and the sync button.
        if ((context.applicationContext as App).preferenceHelper.isSaleAvailable()) {
            statusMessage = context.getText(R.string.widget_status_sale)
            icon = BitmapHelper.create(
                context,
                R.drawable.ic_sale,
                null,
                R.dimen.sync_button_size,
                scale)

            views.setViewVisibility(R.id.statusIconImageView, View.VISIBLE)
        }

        // A running sync shows the spinner and hides any icon, including the sale icon, though the
        // sale text still shows.
        if (syncStatus.isRunning) {
            views.setViewVisibility(R.id.statusIconImageView, View.INVISIBLE)
            views.setViewVisibility(R.id.progressBar, View.VISIBLE)
            views.setViewPadding(R.id.progressBarContainer, 0, padding, padding, 0)
        } else {
            if (statusMessage == null) {
                if ((context.applicationContext as App).utils.widgetShowSyncButton) {
                    icon = syncIcon
                    intent = syncClickIntent
                }
            }

            views.setViewVisibility(R.id.progressBar, View.GONE)
            // Icon is null here only when there is no sale and the sync button setting is off, so
            // the icon view collapses.
            views.setViewVisibility(R.id.statusIconImageView, if (icon != null) View.VISIBLE else View.GONE)
        }

        // Scaling
        WidgetUtils.setTextSize(views,
            R.id.statusIconHitBoxTextView,
            WidgetUtils.getDimension(context, R.dimen.progress_bar_hit_box_text_size),
            1.07.pow(zoomLevel))

        // The hit box above uses a gentler 1.07 per step (1.1449 at zoom 2), while the status text
        // uses the shared 1.12 scale.
        WidgetUtils.setTextSize(views,
            R.id.statusTextView,
            WidgetUtils.getDimension(context, R.dimen.text_size_widget_status),
            scale)

        // Content
        views.setOnClickPendingIntent(R.id.rootView, launchIntent)
        views.setOnClickPendingIntent(R.id.listContainer, launchIntent)

        views.setPendingIntentTemplate(R.id.listView, launchIntent)
        // A bitmap is always set, falling back to the sync icon, even when the image view is
        // hidden or gone.
        views.setImageViewBitmap(R.id.statusIconImageView, icon ?: syncIcon)
        // The hit box sends the sync broadcast only when the sync button is shown; otherwise it
        // sends the same launch broadcast as the rest of the widget.
        views.setOnClickPendingIntent(R.id.statusIconHitBox, intent)
        // The sale text takes priority; otherwise this shows the formatted last successful sync
        // time, which may be null.
        views.setTextViewText(R.id.statusTextView, statusMessage ?: statusText)

        return views
    }
}
