/*
 * Sends a bug report by email. It builds an ACTION_SEND intent addressed to the support address
 * from resources and writes a report file. It then registers the file with EmailAttachmentSender
 * to get a shareable URI, attaches that URI and starts the activity.
 */
package com.sollenia.quotes.ui.settings

import android.content.Intent
import androidx.preference.Preference
import com.sollenia.android.utils.email.EmailAttachmentSender
import com.sollenia.quotes.R
import com.sollenia.quotes.util.BugReport

internal class SendDebugInfoListener(
    private val preference: Preference,
    private val prefs: DebugToolsPrefs
) :
    Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(clicked: Preference): Boolean {
        val subject = "${prefs.getString(R.string.app_name)}: Debug info"
        val supportEmail = prefs
            .getString(R.string.CONFIG_SUPPORT_EMAIL)

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // EXTRA_EMAIL expects a String array of recipients, hence the one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(supportEmail))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)

        val emailAttachmentSender = EmailAttachmentSender(preference.context)

        val file = BugReport(preference.context).createReportFile()
        val fileUri = emailAttachmentSender.addAttachment(file, file.name)
        // The attachment is staged (copied for the provider) and the report file is deleted before
        // the activity starts; the intent carries only the returned URI.
        emailAttachmentSender.stageAttachments()

        file.delete()

        intent.putExtra(Intent.EXTRA_STREAM, fileUri)

        // No chooser is used, and if no app handles the intent, startActivity throws
        // ActivityNotFoundException.
        preference.context.startActivity(intent)

        return true
    }
}
