/*
 * Tries the store app's market: URI first. ActivityNotFoundException means no app handles that
 * URI, so the same page opens as an https URL, usually in a browser.
 */
package com.sollenia.quotes.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens this app's page in the store app, or on the store's web site where no store app is there.
 */
object MarketLauncher {

    fun launch(context: Context) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)))
        }
    }
}
