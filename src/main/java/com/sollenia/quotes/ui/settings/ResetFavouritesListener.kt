/*
 * Removes the favourites entry from the app's utils prefs as soon as the row is clicked, with no
 * confirmation dialog; the key name is read from a string resource.
 */
package com.sollenia.quotes.ui.settings

import androidx.preference.Preference
import com.sollenia.quotes.App
import com.sollenia.quotes.R

internal class ResetFavouritesListener(
    private val preference: Preference,
    private val prefs: DebugToolsPrefs
) :
    Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(clicked: Preference): Boolean {
        prefs.requireContext().applicationContext
            .let { it as App }
            .utils
            .prefs
            .edit()
            .remove(preference.context.getString(R.string.PREF_FAVOURITE_ASSETS))
            .apply()

        return true
    }
}
