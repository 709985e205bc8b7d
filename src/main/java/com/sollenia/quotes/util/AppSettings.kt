/*
 * Exposes the app's settings as delegated preference properties, each with a key from string
 * resources or a literal and a lambda giving its default. isEnabled is true only when the app
 * holds a license whose status is active; with no license it is false. The favouriteAssets default
 * is built from the watchlist database and assigned back to the preference before being returned.
 */
package com.sollenia.quotes.util

import android.content.Context
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.billing.LicenseStatus
import com.sollenia.quotes.source.Currency
import com.sollenia.quotes.source.ForexSource

class AppSettings(val context: Context) : PrefsStore<AppSettings>(context) {
    override val isEnabled: Boolean
        get() = (context.applicationContext as App).widgetHelper.activeLicense
            ?.let { LicenseStatus(it).isActive }
            ?: false

    val updatePeriod: Int by IntAsStringPref(context.getString(R.string.PREF_UPDATE_PERIOD), true) {
        240
    }

    val notifEnabled: Boolean by BooleanPref(context.getString(R.string.PREF_NOTIF_ENABLED)) { true }

    val isDebugToolsEnabled: Boolean by BooleanPref("isDebugToolsEnabled") { false }

    // Whether each sync also fetches the watchlist's price history.
    val isHistoryEnabled: Boolean by BooleanPref("isHistoryEnabled") { false }

    val widgetOpacity: Int by IntPref(context.getString(R.string.PREF_WIDGET_OPACITY)) {
        context.resources.getInteger(R.integer.PREF_WIDGET_OPACITY_DEF)
    }

    val widgetTextSize: Int by IntPref(context.getString(R.string.PREF_WIDGET_TEXT_SIZE)) { 0 }

    val widgetShowSyncButton: Boolean by BooleanPref(context.getString(R.string.PREF_WIDGET_SYNC_BUTTON), true) {
        context.resources.getBoolean(R.bool.PREFWIDGET_SYNC_BUTTON_DEF)
    }

    val widgetChangeEnabled: Boolean by BooleanPref(context.getString(R.string.PREF_WIDGET_CHANGE)) {
        context.resources.getBoolean(R.bool.PREF_WIDGET_CHANGE_DEF)
    }

    val widgetChangePercentageEnabled: Boolean by BooleanPref(context.getString(R.string.PREF_WIDGET_PERCENTAGE_CHANGE)) {
        context.resources.getBoolean(R.bool.PREF_WIDGET_PERCENTAGE_CHANGE_DEF)
    }

    var favouriteAssets: List<String> by StringListPref(context.getString(R.string.PREF_FAVOURITE_ASSETS)) {
        this.buildFavourites()
    }

    private fun buildFavourites(): List<String> {
        val app = context.applicationContext as App
        // Non-debuggable installs get an empty favourites list.
        if (!app.installInfo.isDebuggable) {
            return listOf()
        } else {
            val result = app.database.watchlistDao.all
            // Seeded with RUB, USD and EUR, which also keeps those bases out of the candidates
            // below.
            val blacklist = mutableListOf(Currency.RUB.code, Currency.USD.code, Currency.EUR.code)
            // A candidate's base must also be one of the currencies ForexSource lists.
            val favourites = result.filter {
                it.quote.base.code !in blacklist && it.quote.base in ForexSource.getCurrencies()
            }
            // Adds the first two distinct candidate bases in watchlist order; e.g. bases GBP, JPY,
            // GBP, CHF give RUB, USD, EUR, GBP, JPY.
            blacklist += favourites.map { it.quote.base.code }.toSet().take(2)

            this.favouriteAssets = blacklist
            return blacklist
        }
    }

    companion object {
        private val logger = LogTag(AppSettings::class.java)
    }
}
