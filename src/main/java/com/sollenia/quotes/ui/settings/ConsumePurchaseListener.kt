package com.sollenia.quotes.ui.settings

import androidx.preference.Preference
import com.sollenia.quotes.App
import com.sollenia.quotes.util.doAsync
import h.a.a.b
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
            // This runs only after confirmation; the purchase token is read inside doAsync and
            // then passed to the call in outcome.b.
            preference.o().doAsync { outcome ->
                val consume = (preference.o().applicationContext as App)
                    .widgetHelper
                    .purchaseToken

                outcome.b {
                    prefs.requireActivity().showToast(consume)
                }
            }
        }
        return true
    }
}
