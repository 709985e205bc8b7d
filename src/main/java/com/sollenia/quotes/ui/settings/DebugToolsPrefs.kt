/*
 * Builds a debug settings screen entirely in code, with no XML. Each row gets its own click
 * listener. The listeners receive the row and this fragment, and they call back into
 * showConfirmDialog for confirmed actions or use its logger. Rows appear in the order they are
 * added.
 */
package com.sollenia.quotes.ui.settings

import android.app.AlertDialog
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import com.sollenia.quotes.App
import com.sollenia.quotes.util.LogTag

class DebugToolsPrefs : BaseSettingsFragment() {
    override val screenTitle: String = "Debug tools"
    internal val logger = LogTag(DebugToolsPrefs::class.java)

    /**
     * The negative button has no listener, so it only dismisses the dialog; onConfirm runs solely
     * from the positive button through ConfirmClickListener.
     */
    internal fun showConfirmDialog(
        message: String,
        buttonText: String,
        onConfirm: () -> Unit
    ) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setNegativeButton("Cancel", null)
            .setPositiveButton(buttonText, ConfirmClickListener(onConfirm))
            .show()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The screen must be set before any of the addPreference calls below, which all add to it.
        preferenceScreen = preferenceManager.createPreferenceScreen(context)

        CheckBoxPreference(activity).apply {
            // With this key the checkbox keeps its checked state in the preference manager's
            // shared preferences, and no listener is attached.
            key = "isDebugToolsEnabled"
            title = "Debug tools enabled"
        }.also {
            preferenceScreen.addPreference(it)
        }

        Preference(activity).apply {
            title = "Send debug info"
            // Inside apply, this is the new Preference, while this@DebugToolsPrefs passes the
            // fragment.
            onPreferenceClickListener = SendDebugInfoListener(this, this@DebugToolsPrefs)
        }.also {
            preferenceScreen.addPreference(it)
        }

        Preference(activity).apply {
            title = "Clear license info"
            onPreferenceClickListener = ClearLicenseListener(this, this@DebugToolsPrefs)
        }.also {
            preferenceScreen.addPreference(it)
        }

        Preference(activity).apply {
            title = "Consume purchase"
            onPreferenceClickListener = ConsumePurchaseListener(this, this@DebugToolsPrefs)
        }.also {
            preferenceScreen.addPreference(it)
        }

        Preference(activity).apply {
            title = "Firebase instance ID token"
            onPreferenceClickListener = FirebaseTokenListener(this, this@DebugToolsPrefs)
        }.also {
            preferenceScreen.addPreference(it)
        }

        Preference(activity).apply {
            title = "Throw exception"
            // A single shared object serves as the listener, since it keeps no state.
            onPreferenceClickListener = ThrowTestListener
        }.also {
            preferenceScreen.addPreference(it)
        }

        Preference(activity).apply {
            title = "Reset NotifInfo"
            // Clears every entry in the notifier's prefs at once, with no confirmation; apply
            // writes to disk asynchronously.
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                (requireContext().applicationContext as App).notifier.prefs.edit().clear().apply()
                true
            }
        }.also {
            preferenceScreen.addPreference(it)
        }

        Preference(activity).apply {
            title = "Reset Favourites"
            onPreferenceClickListener = ResetFavouritesListener(this, this@DebugToolsPrefs)
        }.also {
            preferenceScreen.addPreference(it)
        }

        Preference(activity).apply {
            title = "Reset CoachMark state"
            // Removes only the coachMarkDismissedIds key and leaves the rest of installInfo's
            // prefs untouched.
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                (requireContext().applicationContext as App).installInfo.prefs.edit().remove("coachMarkDismissedIds").apply()
                true
            }
        }.also {
            preferenceScreen.addPreference(it)
        }
    }
}
