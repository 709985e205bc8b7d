package com.sollenia.quotes.ui.settings

import androidx.preference.Preference
import androidx.preference.g_2
import com.sollenia.quotes.util.analytics.AnalyticsEvents

abstract class BaseSettingsFragment : g_2() {
    /**
     * Lazy, so AnalyticsEvents is built only when helper is first read.
     */
    private val helperLazy = lazy { AnalyticsEvents(i1()) }

    override fun F0() {
        super.F0()
        g1().setTitle(screenTitle)
    }

    protected abstract val screenTitle: String

    /**
     * Unchecked cast. The !! throws if d returns null, and a wrong T fails with ClassCastException
     * at the caller.
     */
    protected fun <T : Preference> findPreferenceById(id: Int): T {
        val preference: Preference? = d(N(id))
        return preference!! as T
    }

    protected val helper
        get() = helperLazy.value

    protected fun bindFragmentOpener(preference: Preference, fragmentClass: Class<out BaseSettingsFragment?>) {
        preference.Z0 {
            // Needs a public no-argument constructor. Each click creates a fresh fragment.
            val p = fragmentClass.newInstance()
            (m() as SettingsActivity).openFragment(p)
            true
        }
    }
}
