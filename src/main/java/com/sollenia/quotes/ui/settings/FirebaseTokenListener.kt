package com.sollenia.quotes.ui.settings

import android.content.Intent
import androidx.preference.Preference
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.w
import e.b.a.c.j.e_2

internal class FirebaseTokenListener(private val preference: Preference, private val prefs: DebugToolsPrefs) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(clicked: Preference): Boolean {
        // The token arrives through a callback; only success is handled, so a failed request shows
        // nothing.
        FirebaseInstanceId.k().l()
            .e(object : e_2<w> {
                override fun onSuccess(result: w?) {
                    val deviceToken = result!!.a()

                    // The token is written to the log as well as shared.
                    prefs.logger.d { deviceToken }

                    // The preference title is used both as the subject and as the chooser title.
                    val sharingIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "${preference.h0()}")
                        putExtra(Intent.EXTRA_TEXT, deviceToken)
                    }
                    preference.o().startActivity(Intent.createChooser(sharingIntent, "${preference.h0()}"))
                }
            })

        return true
    }
}
