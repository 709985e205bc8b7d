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

/**
 * Settings screen. The update-period choice is locked unless an active license is present, and
 * debug tools can be added at runtime.
 */
class SettingsFragment : BaseSettingsFragment() {
    override fun F0() {
        super.F0()

        // initialize license info line
        val app = i1().applicationContext as App
        val lic = app.widgetHelper.activeLicense
        // A missing license counts as limited, the same rule used for locking the update period
        // below.
        val title = if (lic != null && LicenseStatus(lic).isActive) {
            R.string.lic_info_full_title
        } else {
            R.string.lic_info_limited_title
        }
        findPreferenceById<Preference>(R.string.PREF_LICENSE_INFO).e1(N(title))
    }

    override fun N1(bundle: Bundle?, s: String?) {
        E1(R.xml.settings)

        // Register listeners
        findPreferenceById<Preference>(R.string.PREF_RATE_IT).Z0 {
            MarketLauncher.launch(m())
            helper.logRateIt()
            true
        }

        findPreferenceById<Preference>(R.string.PREF_SEND_FEEDBACK).Z0 {
            FeedbackDialog.newInstance("settings")
                .N1(F(), "screen_settings")
            true
        }

        findPreferenceById<Preference>(R.string.PREF_PRIVACY_POLICY).Z0 {
            z1(Intent(Intent.ACTION_VIEW, Uri.parse(N(R.string.CONFIG_PRIVACY_POLICY_URI))))
            true
        }

        findPreferenceById<Preference>(R.string.PREF_LICENSE_INFO).Z0 {
            LicInfoActivity.start(i1(), "screen_settings")
            true
        }

        with(findPreferenceById<BuildInfoPreference>(R.string.PREF_BUILD_INFO)) {
            setCallback {
                this@SettingsFragment.requireContext().showToast("Debug tools unlocked")
                addDebugTools()
            }
        }

        val updatePeriodPreference = findPreferenceById<LockableListPreference>(R.string.PREF_UPDATE_PERIOD)
        // Periods under 60 minutes are shown in minutes, others in whole hours. For example, 30
        // shows as 30 minutes and 240 as 4 hours. Integer division drops any remainder, so 90
        // would read as 1 hour.
        val formatPeriod = { period: Int ->
            if (period < 60) {
                H().getQuantityString(R.plurals.update_period_summary_minutes, period, period)
            } else {
                H().getQuantityString(R.plurals.update_period_summary_hours, period / 60, period / 60)
            }
        }
        // Periods are in minutes. One list feeds both the stored values and the labels, so the two
        // arrays stay index-aligned.
        val list = listOf(15, 30, 60, 120, 240)
        updatePeriodPreference.x1(list.map { it.toString() }.toTypedArray()) // values
        updatePeriodPreference.w1(list.map { formatPeriod(it) }.toTypedArray()) // entries

        // The default is written only when nothing is stored, so a saved choice is never
        // overwritten.
        if (updatePeriodPreference.u1() == null)
            updatePeriodPreference.y1(240.toString()) // 4 hours

        updatePeriodPreference.c1(UpdatePeriodSummaryProvider(updatePeriodPreference, formatPeriod))

        findPreferenceById<Preference>(R.string.PREF_WIDGET_SETTINGS).Z0 {
            z1(Intent(u(), WidgetSettingsActivity::class.java))
            true
        }

        // joinToString separates the assets with ", ", and an empty set gives an empty string.
        findPreferenceById<Preference>(R.string.PREF_FAVOURITE_ASSETS).c1 {
            val app = i1().applicationContext as App
            app.utils.getFavouriteAssets().joinToString()
        }

        val app = i1().applicationContext as App
        // Re-evaluated on every license change. A null or inactive license locks the period
        // choice.
        app.widgetHelper.getLicenseLiveData().observe(this, { lic ->
            val locked = lic == null || !LicenseStatus(lic).isActive
            findPreferenceById<LockableListPreference>(R.string.PREF_UPDATE_PERIOD).setLocked(locked)
        })

        // Re-adds debug tools on later visits once enabled. Otherwise they appear only through the
        // build-info callback above.
        if ((i1().applicationContext as App).utils.isDebugToolsEnabled()) {
            addDebugTools()
        }
    }

    override val screenTitle
        get() = N(R.string.settings)

    private fun addDebugTools() {
        J1().l1(Preference(u()).apply {
            e1("Debug tools")
            bindFragmentOpener(this, DebugToolsPrefs::class.java)
        })
    }

    /**
     * Formats the stored period for display. toInt throws if the string isn't numeric, so u1()
     * must hold one of the values from the period list.
     */
    internal class UpdatePeriodSummaryProvider(private val listPreference: LockableListPreference,
                                               private val formatPeriod: (period: Int) -> String) : Preference.g_2<Preference> {
        override fun a(preference: Preference?): CharSequence {
            return formatPeriod(listPreference.u1().toInt())
        }
    }
}
