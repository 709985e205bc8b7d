/*
 * Single-container host: each settings screen replaces the previous one in android.R.id.content.
 */
package com.sollenia.quotes.ui.settings

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts the settings screens: SettingsFragment first, then each screen opened from it on the back
 * stack. Up goes back one screen.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // After recreation the fragment manager restores the shown screen itself, so this runs
        // only on first creation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, SettingsFragment())
                    .commit()
        }
    }

    fun openFragment(fragment: BaseSettingsFragment) {
        supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // On the first screen the back stack is empty, so this finishes the activity.
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
