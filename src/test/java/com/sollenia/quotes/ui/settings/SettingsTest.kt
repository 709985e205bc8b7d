/*
 * Opens SettingsActivity, its debug tools screen and WidgetSettingsActivity, and drives them by
 * clicking preferences or their list rows. Results are read from what the shadow application
 * records: started activities and the latest dialog or toast. They are also read from the app's
 * preference stores and from WorkManager's unique work "scheduler". Work on other threads is
 * awaited with runUntil.
 */
package com.sollenia.quotes.ui.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import android.widget.SeekBar
import android.widget.ListView
import android.widget.ImageView
import android.widget.FrameLayout
import android.view.ViewGroup
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.sollenia.quotes.App
import com.sollenia.quotes.AppHost
import com.sollenia.quotes.R
import com.sollenia.quotes.billing.PlayStore
import com.sollenia.quotes.billing.QuoteSnapshot
import com.sollenia.quotes.license.model.LicenseEntry
import com.sollenia.quotes.ui.FeedbackDialog
import com.sollenia.quotes.ui.billing.LicInfoActivity
import com.sollenia.quotes.ui.billing.UnlockActivity
import com.sollenia.quotes.ui.settings.preferences.LockableListPreference
import e.d.a.a.billing.Purchase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import com.sollenia.quotes.db.QuoteData
import com.sollenia.quotes.db.WatchlistItem
import com.sollenia.quotes.ui.settings.preferences.SeekBarDialogPreferenceFragment
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication() as App

    // Settings write the update period's default, which reschedules the sync.
    @Before
    fun initWorkManager() = AppHost.initWorkManager(app)

    /**
     * Runs main-looper tasks that are due, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the worker threads and the main looper run until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // Gives up after 600 passes with a 10 ms sleep each, about 6 s plus idling.
        repeat(600) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * setup takes the activity through create, start and resume, so its preference fragment is
     * attached.
     */
    private fun openSettings(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * The fragment in android.R.id.content, which changes as the activity moves between screens.
     */
    private val SettingsActivity.screen
        get() = supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat

    private fun PreferenceFragmentCompat.pref(key: Int): Preference = findPreference(getString(key))!!

    /**
     * Idles first so the RecyclerView has laid out its rows; a view holder exists only for rows on
     * screen. Preference.performClick does nothing on a disabled preference, so the locked update
     * period is tapped through its row view instead.
     */
    private fun PreferenceFragmentCompat.row(key: Int): View {
        idle()
        val position = (listView.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(getString(key))
        return listView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Searches only the current screen's top-level preferences by title, for rows the tests know
     * by their text.
     */
    private fun PreferenceFragmentCompat.row(title: String): Preference =
            (0 until preferenceScreen.preferenceCount).map { preferenceScreen.getPreference(it) }.first { it.title == title }

    /**
     * Pops the next started activity; null if there is none.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun freeUserSeesTheLimitedVersionAndALockedUpdatePeriodWhoseChangeReschedulesTheSync() {
        val activity = openSettings()
        val settings = activity.screen
        assertEquals("Settings", activity.title)
        assertEquals("Limited version", settings.pref(R.string.PREF_LICENSE_INFO).title)

        val period = settings.pref(R.string.PREF_UPDATE_PERIOD) as LockableListPreference
        // The lock is applied asynchronously, so wait for the preference to become disabled.
        runUntil { !period.isEnabled }
        settings.row(R.string.PREF_UPDATE_PERIOD).performClick()
        // A tap on the locked row opens UnlockActivity rather than the choice list.
        assertEquals(UnlockActivity::class.java.name, nextStarted().component!!.className)

        assertEquals("Every 4 hours", period.summary)
        // The single scheduled work's id before the change.
        val scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("scheduler").get().single().id
        // Setting the value directly bypasses the lock. The new period updates the summary and
        // replaces the unique work, which gets a new id.
        period.value = "30"
        assertEquals("Every 30 minutes", period.summary)
        assertNotEquals(scheduled, WorkManager.getInstance(app).getWorkInfosForUniqueWork("scheduler").get().single().id)
    }

    @Test
    fun rowsOpenTheStorePagePrivacyPolicyLicenceScreenAndWidgetSettings() {
        val settings = openSettings().screen
        settings.pref(R.string.PREF_RATE_IT).performClick()
        // The rate row opens the app's own store page by its package id.
        assertEquals(Uri.parse("market://details?id=com.sollenia.quotes"), nextStarted().data)
        settings.pref(R.string.PREF_PRIVACY_POLICY).performClick()
        assertEquals(Uri.parse(app.getString(R.string.CONFIG_PRIVACY_POLICY_URI)), nextStarted().data)
        settings.pref(R.string.PREF_LICENSE_INFO).performClick()
        assertEquals(LicInfoActivity::class.java.name, nextStarted().component!!.className)
        settings.pref(R.string.PREF_WIDGET_SETTINGS).performClick()
        assertEquals(WidgetSettingsActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun feedbackRefusesAShortMessageThenMailsTheMessageWithTheDebugReport() {
        openSettings().screen.pref(R.string.PREF_SEND_FEEDBACK).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as FeedbackDialog
        val message = dialog.findViewById<EditText>(R.id.messageEditText)!!
        message.setText("ok")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // "ok" has two characters, below the three-character minimum, so the field shows the error
        // and no mail starts.
        assertEquals("Write at least 3 characters.", message.error.toString())
        assertNull(shadowOf(app).nextStartedActivity)

        message.setText("Nice app")
        // Checking this attaches the debug report as a stream and ends the body with a marker.
        dialog.findViewById<CheckBox>(R.id.debugInfoCheckBox)!!.isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val email = nextStarted()
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertArrayEquals(arrayOf(app.getString(R.string.CONFIG_SUPPORT_EMAIL)), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val body = email.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body is the message, a blank line and a dashed separator line, ending with the
        // attached marker.
        assertTrue(body, body.startsWith("Nice app\n\n--------------------\n") && body.endsWith("[debug info attached]"))
        assertNotNull(email.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // A successful send closes the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun twentyOneTapsOnBuildInfoUnlockTheDebugToolsWhoseRowsWork() {
        val activity = openSettings()
        val build = activity.screen.row(R.string.PREF_BUILD_INFO)
        // The 21 taps unlock the tools; the 2 s of idling after them lets the confirming toast
        // post.
        repeat(21) { build.performClick() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Debug tools unlocked", ShadowToast.getTextOfLatestToast())
        // The "Debug tools" row switches the screen to DebugToolsPrefs, which has its own title.
        activity.screen.row("Debug tools").performClick()
        idle()
        val debug = activity.screen
        assertTrue(debug is DebugToolsPrefs)
        assertEquals("Debug tools", activity.title)

        // Unlike feedback's SENDTO mail, debug info goes out as a plain ACTION_SEND with the
        // report attached.
        debug.row("Send debug info").performClick()
        val mail = nextStarted()
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertNotNull(mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // A purchase of product "full" for this app. The same json and signature string go both to
        // the store and into the active license, so the two match.
        val json = """{"orderId":"GPA.7","packageName":"${app.packageName}","productId":"full","purchaseToken":"tok"}"""
        PlayStore.install().givePurchase("inapp", json, "c2ln")
        app.widgetHelper.setActiveLicense(LicenseEntry(1, QuoteSnapshot(Purchase("inapp", json, "c2ln"), 0).toString()), true)
        // Clicks the row, accepts its confirmation alert and runs the posted work.
        fun confirm(title: String) {
            debug.row(title).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        confirm("Consume purchase")
        // Consumption answers asynchronously with a toast, so wait until the latest toast is no
        // longer the unlock one.
        runUntil { ShadowToast.getTextOfLatestToast() != "Debug tools unlocked" }
        assertEquals("consumed: inapp:full", ShadowToast.getTextOfLatestToast())
        confirm("Clear license info")
        assertEquals("no active license", app.widgetHelper.describeStatus())

        FirebaseApp.initializeApp(app)
        debug.row("Firebase instance ID token").performClick()  // asks Firebase's server, which is not here
        // Firebase is initialised first so the row can run; with no server reply, nothing is
        // started.
        assertNull(shadowOf(app).nextStartedActivity)
        // The exception row throws out of performClick itself, carrying the message "TEST
        // EXCEPTION".
        assertEquals("TEST EXCEPTION", assertThrows(Exception::class.java) { debug.row("Throw exception").performClick() }.message)

        // commit writes synchronously, so the reset below sees the hidden notification entry.
        app.notifier.prefs.edit().putString("hiddenNotifs", "{\"fx.USDEUR\":\"2026-12-16\"}").commit()
        debug.row("Reset NotifInfo").performClick()
        // The reset empties the notifier's whole preference file.
        assertTrue(app.notifier.prefs.all.isEmpty())
        app.utils.favouriteAssets = listOf("USD", "EUR")
        debug.row("Reset Favourites").performClick()
        // The favourites key is removed, not set to an empty list.
        assertFalse(app.utils.prefs.contains(app.getString(R.string.PREF_FAVOURITE_ASSETS)))
        app.installInfo.prefs.edit().putString("coachMarkDismissedIds", "search").commit()
        debug.row("Reset CoachMark state").performClick()
        assertFalse(app.installInfo.prefs.contains("coachMarkDismissedIds"))

        // The toolbar's home item goes back to the main settings screen and restores its title.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        idle()
        assertTrue(activity.screen is SettingsFragment)
        assertEquals("Settings", activity.title)
    }

    @Test
    fun widgetSettingsChangeOpacityTextSizeAndTheChangeColumnAndThePreviewRedraws() {
        // One watchlist quote with data gives the widget preview a first row.
        app.database.watchlistDao.insertWatchlist(listOf(WatchlistItem("fx_USD.USDEUR", 0, null)))
        app.database.quoteDao.saveQuotes(listOf(QuoteData("fx.USDEUR", 0.95, 1000, 0.94, 1100)))
        val activity = Robolectric.buildActivity(WidgetSettingsActivity::class.java).setup().get()
        val prefs = activity.supportFragmentManager.findFragmentById(R.id.prefsContainer) as PreferenceFragmentCompat
        // The preview is the container's first child, and a new view replaces it on each change.
        fun preview() = activity.findViewById<FrameLayout>(R.id.widgetPreviewContainer)!!.getChildAt(0)
        // Builds row 0 afresh from the adapter, so it reflects the current settings.
        fun firstRow() = preview().findViewById<ListView>(R.id.listView)!!.let { it.adapter.getView(0, null, it) }
        // Opens the preference's seek bar dialog fragment and sets the SeekBar found as the second
        // child beside the value text. It then accepts the dialog and returns the label that was
        // shown.
        fun seek(key: Int, progress: Int): String {
            prefs.pref(key).performClick()
            idle()
            val dialog = activity.supportFragmentManager.fragments.filterIsInstance<SeekBarDialogPreferenceFragment>().last().dialog as AlertDialog
            val value = dialog.findViewById<TextView>(R.id.textView)!!
            ((value.parent as ViewGroup).getChildAt(1) as SeekBar).progress = progress
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            return value.text.toString()
        }

        assertEquals("80%", prefs.pref(R.string.PREF_WIDGET_OPACITY).summary)
        val first = preview()
        // Progress 102 of the 0 to 255 alpha range is 40%, and the background's imageAlpha is the
        // same 102.
        assertEquals("40%", seek(R.string.PREF_WIDGET_OPACITY, 102))
        assertEquals("40%", prefs.pref(R.string.PREF_WIDGET_OPACITY).summary)
        assertNotSame(first, preview())
        assertEquals(102, preview().findViewById<ImageView>(R.id.widgetBackground)!!.imageAlpha)

        val textSize = firstRow().findViewById<TextView>(R.id.valueTextView)!!.textSize
        // Progress 5 reads "+2" and stores 2 steps.
        assertEquals("+2", seek(R.string.PREF_WIDGET_TEXT_SIZE, 5))
        assertEquals(2, app.utils.widgetTextSize)
        // Each step scales the text by 1.12, so two steps give 1.12 squared, within half a pixel.
        assertEquals(textSize * 1.12f * 1.12f, firstRow().findViewById<TextView>(R.id.valueTextView)!!.textSize, 0.5f)

        assertEquals(View.VISIBLE, firstRow().findViewById<View>(R.id.changeTextView)!!.visibility)
        // Clicking the change preference toggles it off and hides the change column.
        prefs.pref(R.string.PREF_WIDGET_CHANGE).performClick()
        assertEquals(View.GONE, firstRow().findViewById<View>(R.id.changeTextView)!!.visibility)
    }
}
