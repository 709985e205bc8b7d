/*
 * Shows a live widget preview next to a settings fragment, side by side in landscape and stacked
 * in portrait. While the activity is resumed, it listens to the fragment's shared preferences and
 * reloads the preview on each change, and also once on every resume. The nested fragment loads its
 * rows from XML, locks the sync-button checkbox according to license state, and opens its own
 * dialog for seek-bar preferences. Enter and exit animations are switched off.
 */
package com.sollenia.quotes.ui.settings

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.preference.Preference
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.billing.LicenseStatus
import com.sollenia.quotes.license.model.LicInfo
import com.sollenia.quotes.ui.settings.preferences.LockableCheckBoxPreference
import com.sollenia.quotes.ui.settings.preferences.SeekBarDialogPreference
import com.sollenia.quotes.ui.settings.preferences.SeekBarDialogPreferenceFragment
import com.sollenia.quotes.ui.views.WidgetPreview
import com.sollenia.quotes.ui.widgets.findActivityView
import com.sollenia.quotes.ui.widgets.findChildView
import kotlin.math.roundToInt

class WidgetSettingsActivity : AppCompatActivity(), OnSharedPreferenceChangeListener {

    private lateinit var previewView: WidgetPreview

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, 0) //disable anim
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_widget_settings)

        // Orientation is read once here, and the layout below is chosen from it.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        findActivityView<LinearLayout>(R.id.baseLinearLayout)!!
            .orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL


        previewView = findActivityView<WidgetPreview>(R.id.widgetPreview)!!.apply {
            layoutParams = if (landscape) {
                // In landscape the preview is 200dp wide and full height; in portrait it is full
                // width and 150dp tall.
                LinearLayout.LayoutParams(dpToPx(200), ViewGroup.LayoutParams.MATCH_PARENT)
            } else {
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(150))
            }

            findChildView<View>(R.id.prefsShadowView)!!.apply {
                // INVISIBLE hides the shadow in landscape but still reserves its space.
                visibility = if (landscape) View.INVISIBLE else View.VISIBLE
            }
        }
        overridePendingTransition(0, 0) //disable anim
    }

    /**
     * Scales by screen density and rounds to the nearest pixel; at density 2.75, 150dp gives
     * 412.5, which rounds to 413 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).roundToInt()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // The action bar's home button is treated like back, so it also exits without animation.
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Unregisters what onResume registered; the fragment in prefsContainer must be a
     * FragmentPrefs, or the cast throws.
     */
    override fun onPause() {
        super.onPause()
        (supportFragmentManager.findFragmentById(R.id.prefsContainer) as FragmentPrefs).preferenceManager
            .sharedPreferences
            .unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        (supportFragmentManager.findFragmentById(R.id.prefsContainer) as FragmentPrefs).preferenceManager
            .sharedPreferences
            .registerOnSharedPreferenceChangeListener(this)

        // Reloading here picks up any change made while the listener was unregistered.
        previewView.reloadWidget()
    }

    /**
     * Any key, including a null one, reloads the whole preview.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        previewView.reloadWidget()
    }

    class FragmentPrefs : BaseSettingsFragment() {
        /**
         * Lazy, so the context is read only on first access, when the fragment must already be
         * attached.
         */
        override val screenTitle: String by lazy {
            context!!.getString(R.string.widget_prefs_screen_title)
        }

        /**
         * Observing with the fragment as lifecycle owner delivers license updates only while the
         * fragment is started, and drops the observer when it is destroyed.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.widget_settings)

            (context!!.applicationContext as App).widgetHelper
                .getLicenseLiveData()
                .observe(this, Observer<LicInfo?> { licInfo ->
                    // sync button stays locked unless the license is active
                    val isLocked = !(licInfo != null && LicenseStatus(licInfo).isActive())

                    findPreferenceById<LockableCheckBoxPreference>(R.string.PREF_WIDGET_SYNC_BUTTON)
                        .setLocked(isLocked)
                })
        }

        /**
         * apply returns the non-null preference, so super runs only when the cast fails, that is,
         * for every other preference type.
         */
        override fun onDisplayPreferenceDialog(preference: Preference) {
            (preference as? SeekBarDialogPreference)
                ?.apply {
                    val fragment = SeekBarDialogPreferenceFragment.newInstance(key)
                            .apply {
                                setTargetFragment(this@FragmentPrefs, 0)
                            }
                    fragment.show(parentFragmentManager, null)
                }
                ?: super.onDisplayPreferenceDialog(preference)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return super.onCreateView(inflater, container, savedInstanceState)
                .apply {
                    // listView exists only after super.onCreateView has run, which is why the
                    // background is set here.
                    listView.background = ContextCompat.getDrawable(this@FragmentPrefs.context!!, R.color.background)
                }
        }
    }
}
