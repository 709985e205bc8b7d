/*
 * Throws a plain Exception on every click, so no Boolean is ever returned.
 */
package com.sollenia.quotes.ui.settings

import androidx.preference.Preference

internal object ThrowTestListener :
    Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(clicked: Preference): Boolean = throw Exception("TEST EXCEPTION")
}
