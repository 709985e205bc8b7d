/*
 * After a confirmation dialog, asks the app's widget helper to describe its status inside doAsync,
 * then shows the returned text as a toast through the outcome's uiThread.
 */
package com.sollenia.quotes.ui.settings

import androidx.preference.Preference
import com.sollenia.quotes.App
import com.sollenia.quotes.util.doAsync
import org.jetbrains.anko.uiThread
import lib.android.common.util.ui.showToast

internal class ConsumePurchaseListener(
    private val preference: Preference,
    private val prefs: DebugToolsPrefs
) :
    Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(clicked: Preference): Boolean {
        prefs.showConfirmDialog(
            message = "Consume purchase?",
            buttonText = "Consume"
        ) {
            // This runs only after confirmation; the stored purchase is consumed inside doAsync and
            // the result is shown in outcome.uiThread.
            preference.context.doAsync { outcome ->
                val consume = (preference.context.applicationContext as App)
                    .widgetHelper
                    .describeStatus()

                outcome.uiThread {
                    // requireActivity throws if the fragment is no longer attached when this block
                    // runs, for example after the user has left the screen.
                    prefs.requireActivity().showToast(consume)
                }
            }
        }
        return true
    }
}
