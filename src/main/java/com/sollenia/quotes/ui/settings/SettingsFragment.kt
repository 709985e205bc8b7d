/*
 * Builds the main settings screen from the settings XML and binds each entry to its action:
 * rating, feedback, privacy policy, license info, widget settings and a hidden debug tools entry.
 * The update-period list gets its entries and values from a fixed list of minutes. Its lock state
 * follows the license LiveData, so the list is unlocked only while the license is active. onResume
 * sets the license-info title on each return to the screen, separately from that observer.
 */
package com.sollenia.quotes.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.preference.Preference
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.billing.LicenseStatus
import com.sollenia.quotes.ui.billing.LicInfoActivity
import com.sollenia.quotes.ui.FeedbackDialog
import com.sollenia.quotes.ui.settings.preferences.BuildInfoPreference
import com.sollenia.quotes.ui.settings.preferences.LockableListPreference
import com.sollenia.quotes.util.MarketLauncher
import lib.android.common.util.ui.showToast

class SettingsFragment : BaseSettingsFragment() {
    override fun onResume() {
        super.onResume()

        // initialize license info line
        val app = requireContext().applicationContext as App
        // A null license counts as limited, just like an inactive one.
        val lic = app.widgetHelper.activeLicense
        val title = if (lic != null && LicenseStatus(lic).isActive) {
            R.string.lic_info_full_title
        } else {
            R.string.lic_info_limited_title
        }
        findPreferenceById<Preference>(R.string.PREF_LICENSE_INFO).title = getString(title)
    }

    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        addPreferencesFromResource(R.xml.settings)

        // Register listeners
        findPreferenceById<Preference>(R.string.PREF_RATE_IT).setOnPreferenceClickListener {
            MarketLauncher.launch(requireActivity())
            helper.logRateIt()
            true
        }

        findPreferenceById<Preference>(R.string.PREF_SEND_FEEDBACK).setOnPreferenceClickListener {
            FeedbackDialog.factory.newInstance("settings")
                .show(parentFragmentManager, "screen_settings")
            true
        }

        findPreferenceById<Preference>(R.string.PREF_PRIVACY_POLICY).setOnPreferenceClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.CONFIG_PRIVACY_POLICY_URI))))
            true
        }

        findPreferenceById<Preference>(R.string.PREF_LICENSE_INFO).setOnPreferenceClickListener {
            LicInfoActivity.start(requireContext(), "screen_settings")
            true
        }

        with(findPreferenceById<BuildInfoPreference>(R.string.PREF_BUILD_INFO)) {
            setCallback {
                this@SettingsFragment.requireContext().showToast("Debug tools unlocked")
                // Adds the entry for this screen only; on later screen creations it comes back
                // through the isDebugToolsEnabled check at the end of onCreatePreferences.
                addDebugTools()
            }
        }

        val updatePeriodPreference = findPreferenceById<LockableListPreference>(R.string.PREF_UPDATE_PERIOD)
        // Periods are in minutes, and from 60 up they switch to the hours plural with integer
        // division. For example, 120 formats with quantity 2, and 90 would truncate to quantity 1.
        val formatPeriod = { period: Int ->
            if (period < 60) {
                resources.getQuantityString(R.plurals.update_period_summary_minutes, period, period)
            } else {
                resources.getQuantityString(R.plurals.update_period_summary_hours, period / 60, period / 60)
            }
        }
        // Entry values are stored as strings, so UpdatePeriodSummaryProvider parses them back with
        // toInt.
        val list = listOf(15, 30, 60, 120, 240)
        updatePeriodPreference.setEntryValues(list.map { it.toString() }.toTypedArray()) // values
        updatePeriodPreference.setEntries(list.map { formatPeriod(it) }.toTypedArray()) // entries

        // Stores 240 minutes when nothing has been saved yet. This runs before the summary
        // provider is attached, because the provider calls toInt on value and would fail on null.
        if (updatePeriodPreference.value == null)
            updatePeriodPreference.setValue(240.toString()) // 4 hours

        updatePeriodPreference.setSummaryProvider(UpdatePeriodSummaryProvider(updatePeriodPreference, formatPeriod))

        findPreferenceById<Preference>(R.string.PREF_WIDGET_SETTINGS).setOnPreferenceClickListener {
            startActivity(Intent(context, WidgetSettingsActivity::class.java))
            true
        }

        // The summary is recomputed each time it is shown, joining the current favourites with
        // comma separators.
        findPreferenceById<Preference>(R.string.PREF_FAVOURITE_ASSETS).setSummaryProvider(Preference.SummaryProvider<Preference> {
            val app = requireContext().applicationContext as App
            app.utils.favouriteAssets.joinToString()
        })

        val app = requireContext().applicationContext as App
        // Observed with the fragment as lifecycle owner, so updates stop once the fragment is
        // destroyed and the lock follows every license change while the fragment is active.
        app.widgetHelper.getLicenseLiveData().observe(this, { lic ->
            val locked = lic == null || !LicenseStatus(lic).isActive
            findPreferenceById<LockableListPreference>(R.string.PREF_UPDATE_PERIOD).setLocked(locked)
        })

        if ((requireContext().applicationContext as App).utils.isDebugToolsEnabled) {
            addDebugTools()
        }
    }

    override val screenTitle
        get() = getString(R.string.settings)

    /**
     * The entry is built in code rather than in the XML, so it is absent from the screen until
     * this runs.
     */
    private fun addDebugTools() {
        preferenceScreen.addPreference(Preference(context).apply {
            title = "Debug tools"
            bindFragmentOpener(this, DebugToolsPrefs::class.java)
        })
    }

    /**
     * Formats the stored period for display. toInt throws if the string isn't numeric, so value
     * must hold one of the values from the period list.
     */
    internal class UpdatePeriodSummaryProvider(private val listPreference: LockableListPreference,
                                               private val formatPeriod: (period: Int) -> String) : Preference.SummaryProvider<Preference> {
        override fun provideSummary(preference: Preference?): CharSequence {
            return formatPeriod(listPreference.value.toInt())
        }
    }
}
