/*
 * Reuses the licence screen with its own analytics names; only the limited-version text changes,
 * to the message resource the caller passed.
 */
package com.sollenia.quotes.ui.billing

import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes

/**
 * The unlock dialog that a locked feature opens: its message, then the offer of the licence screen.
 */
class UnlockActivity : LicInfoActivity() {

    override val screenName: String = "dialog_unlock"

    override fun showLimitedVersion(state: BillingState) {
        super.showLimitedVersion(state)
        // Runs after super so the caller's message replaces the default text, while an active
        // licence keeps the full-version text. Without the extra, id 0 makes getString throw.
        setMessage1(getString(intent.getIntExtra(EXTRA_MESSAGE, 0)))
    }

    override fun trackLicenseState(state: BillingState) {
        tracker.logDialogUnlock(state.skuInfo?.skuId, state.loadError, origin)
    }

    companion object Launcher {
        private const val EXTRA_MESSAGE = "message"

        @JvmStatic
        fun start(context: Context, @StringRes message: Int, origin: String) {
            context.startActivity(Intent(context, UnlockActivity::class.java)
                    .putExtra(EXTRA_MESSAGE, message).putExtra(EXTRA_ORIGIN, origin))
        }
    }
}
