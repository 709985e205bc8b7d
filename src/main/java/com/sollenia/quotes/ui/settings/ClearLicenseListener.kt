/*
 * Wires a debug preference to a confirmation dialog, and only the positive button clears the
 * license held by the app's widget helper.
 */
package com.sollenia.quotes.ui.settings

import androidx.preference.Preference
import com.sollenia.quotes.App

internal class ClearLicenseListener(
    private val preference: Preference,
    private val prefs: DebugToolsPrefs
) : Preference.OnPreferenceClickListener {
    /**
     * Nothing changes until the dialog is confirmed; then setActiveLicense gets null and false.
     */
    override fun onPreferenceClick(clicked: Preference): Boolean {
        prefs.showConfirmDialog(
            message = "Clear license info?",
            buttonText = "Clear"
        ) {
            (preference.context.applicationContext as App)
                .widgetHelper
                .setActiveLicense(null, false)
        }

        // Returning true marks the click as handled straight away, and the dialog's result arrives
        // later.
        return true
    }
}
