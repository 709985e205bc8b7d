/*
 * Exercises the licence, unlock and sale screens against PlayStore, which each test installs
 * before the billing code runs. Activities are built with Robolectric. runUntil lets background
 * work and the main looper advance until a condition holds, usually an enabled buy button or a
 * toast. Results are read from the texts shown, the latest toast, widgetHelper's licence state and
 * preferenceHelper's sale flag. The sale test fixes the Joda-Time clock, and resetClock restores
 * the system clock after every test.
 */
package com.sollenia.quotes.ui.billing

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.billing.PlayStore
import com.sollenia.quotes.sale.SaleChecker
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillingScreensTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @After
    fun resetClock() = DateTimeUtils.setCurrentMillisSystem()

    /** Lets the worker threads and the main looper run until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // 600 rounds with 10 ms sleeps give roughly six seconds, plus idling time, before it fails
        // with "timed out".
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Both helpers throw if the id is missing from the layout.
     */
    private fun <V : android.view.View> LicInfoActivity.view(id: Int): V = findViewById<V>(id)!!
    private fun LicInfoActivity.text(id: Int) = view<TextView>(id).text.toString()

    private fun openLicInfo(): LicInfoActivity {
        val activity = Robolectric.buildActivity(LicInfoActivity::class.java,
                Intent(app, LicInfoActivity::class.java).putExtra("origin", "test")).setup().get()
        // Waits until the buy button is enabled, the point at which these tests treat the screen
        // as ready.
        runUntil { activity.view<Button>(R.id.buyButton).isEnabled }
        return activity
    }

    @Test
    fun freeUserSeesLimitedVersionWithDefaultPriceAndCannotBuy() {
        PlayStore.install()
        val activity = openLicInfo()
        assertEquals("Limited version", activity.text(R.id.titleText))
        // No store price is set, so the screen shows the default price.
        assertEquals("$2.99", activity.text(R.id.priceText))

        activity.view<Button>(R.id.buyButton).performClick()
        runUntil { ShadowToast.getTextOfLatestToast() != null }
        // The toast shows the failure's error code in hex.
        assertEquals("The purchase failed (error 0x1213).", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun restoreWithNothingOwnedEndsInNotFound() {
        PlayStore.install()
        // Nothing is owned, so restore reports that no purchase was found.
        openLicInfo().view<Button>(R.id.restoreButton).performClick()
        runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No purchase of the full version was found.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun givenPurchaseIsRefusedBySignatureAndAppStaysLimited() {
        // The purchase JSON names this app's package and the product full, but the given signature
        // is refused, as the test name says.
        PlayStore.install().givePurchase("inapp",
                """{"orderId":"GPA.7","packageName":"${app.packageName}","productId":"full","purchaseToken":"tok"}""", "c2ln")
        // findLicense runs off the main thread through offMain; it finds no valid licence and
        // records error 0x1112.
        val result = PlayStore.offMain { app.widgetHelper.findLicense() }
        assertNull(result.validLicData)
        assertEquals(0x1112, result.lastErrorCode)

        val activity = openLicInfo()
        activity.view<Button>(R.id.restoreButton).performClick()
        runUntil { ShadowToast.getTextOfLatestToast() != null }
        // Restoring from the screen reports the same code; the title stays limited and no licence
        // becomes active.
        assertEquals("The purchase could not be restored (error 0x1112).", ShadowToast.getTextOfLatestToast())
        assertEquals("Limited version", activity.text(R.id.titleText))
        assertNull(app.widgetHelper.activeLicense)
    }

    @Test
    fun unlockDialogShowsItsMessage() {
        PlayStore.install()
        val feature = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // start opens the unlock screen from another activity with a message resource and a tag;
        // the intent it started is then used to build UnlockActivity.
        UnlockActivity.start(feature, R.string.dlg_unlock_message_preference, "pref")
        val intent = shadowOf(feature).nextStartedActivity
        val activity = Robolectric.buildActivity(UnlockActivity::class.java, intent).setup().get()
        runUntil { activity.view<Button>(R.id.buyButton).isEnabled }
        assertEquals("This setting is part of the full version.", activity.text(R.id.message1Text))
    }

    @Test
    fun saleIsOfferedOnlyInsideItsWindowUntilDontShowAgain() {
        // With the system clock no sale is offered; the clock is then fixed at an instant inside
        // the sale window.
        assertFalse(SaleChecker(app).isSaleAvailable)
        DateTimeUtils.setCurrentMillisFixed(DateTime(2020, 12, 25, 12, 0).millis)
        assertTrue(app.preferenceHelper.isSaleAvailable)

        PlayStore.install()
        val controller = Robolectric.buildActivity(SaleActivity::class.java).setup()
        val activity = controller.get()
        runUntil { activity.view<Button>(R.id.buyButton).isEnabled }
        assertEquals("Sale: 50% off", activity.text(R.id.titleText))
        // Checking "don't show again" and closing turns the sale flag off; it is read only after
        // pause.
        activity.view<CheckBox>(R.id.dontShowAgainCheckBox).isChecked = true
        activity.view<Button>(R.id.closeButton).performClick()
        controller.pause()
        assertFalse(app.preferenceHelper.isSaleAvailable)
    }
}
