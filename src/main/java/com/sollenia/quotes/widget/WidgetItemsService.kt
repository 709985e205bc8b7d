/*
 * Builds a QuotesRemoteViewsFactory on the application context whenever the widget list asks for
 * its rows.
 */
package com.sollenia.quotes.widget

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Serves the widget list's rows.
 */
class WidgetItemsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = QuotesRemoteViewsFactory(applicationContext)
}
