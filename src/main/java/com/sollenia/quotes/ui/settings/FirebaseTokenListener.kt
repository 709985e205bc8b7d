/*
 * On click, requests the Firebase instance ID asynchronously. When the request succeeds, it logs
 * the token through the fragment's logger and opens a share chooser, with the token as the text
 * and the preference title as both the subject and the chooser title.
 */
package com.sollenia.quotes.ui.settings

import android.content.Intent
import androidx.preference.Preference
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

internal class FirebaseTokenListener(private val preference: Preference, private val prefs: DebugToolsPrefs) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(clicked: Preference): Boolean {
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                override fun onSuccess(result: InstanceIdResult?) {
                    val deviceToken = result!!.token

                    prefs.logger.d { deviceToken }

                    val sharingIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "${preference.title}")
                        putExtra(Intent.EXTRA_TEXT, deviceToken)
                    }
                    preference.context.startActivity(Intent.createChooser(sharingIntent, "${preference.title}"))
                }
            })

        // Returns true before the token arrives.
        return true
    }
}
