/*
 * Gives each settings screen shared plumbing: every resume sets the activity title from the
 * subclass's screenTitle, preferences are looked up by string-resource key, and a click binding
 * opens another settings screen inside the hosting SettingsActivity.
 */
package com.sollenia.quotes.ui.settings

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.sollenia.quotes.util.analytics.AnalyticsEvents

abstract class BaseSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Built on first use of helper, because requireContext throws before the fragment is attached.
     */
    private val helperLazy = lazy { AnalyticsEvents(requireContext()) }

    override fun onResume() {
        super.onResume()
        requireActivity().setTitle(screenTitle)
    }

    protected abstract val screenTitle: String

    /**
     * Unchecked cast. The !! throws if findPreference returns null, and a wrong T fails with ClassCastException
     * at the caller.
     */
    protected fun <T : Preference> findPreferenceById(id: Int): T {
        val preference: Preference? = findPreference(getString(id))
        return preference!! as T
    }

    protected val helper
        get() = helperLazy.value

    protected fun bindFragmentOpener(preference: Preference, fragmentClass: Class<out BaseSettingsFragment?>) {
        preference.setOnPreferenceClickListener {
            // Creates the screen through the class's no-argument constructor by reflection.
            val p = fragmentClass.newInstance()
            (activity as SettingsActivity).openFragment(p)
            true
        }
    }
}
