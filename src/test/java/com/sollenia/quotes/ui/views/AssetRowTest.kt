/*
 * Checks, under Robolectric, that ItemViewAsset shows a currency's display name as its title and
 * that setDividerVisible decides the divider's visibility, read after the next bind: VISIBLE when
 * true, INVISIBLE (not GONE) when false.
 */
package com.sollenia.quotes.ui.views

import android.view.View
import android.widget.TextView
import com.sollenia.quotes.R
import com.sollenia.quotes.source.Currency
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AssetRowTest {
    @Test
    fun assetRowShowsTheCurrencyAndItsDividerOnlyWhenAskedTo() {
        val row = ItemViewAsset(RuntimeEnvironment.getApplication())
        row.drawableActionButton = R.drawable.ic_add_24dp
        row.setDividerVisible(true)
        row.bind(Currency.JPY)
        assertEquals("Japanese Yen", row.findViewById<TextView>(R.id.titleTextView)!!.text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.dividerView)!!.visibility)
        row.setDividerVisible(false)
        // The second bind passes true, and afterwards the row must not be clickable; the first
        // bind's clickability is never checked.
        row.bind(Currency.JPY, true)
        assertEquals(View.INVISIBLE, row.findViewById<View>(R.id.dividerView)!!.visibility)
        assertEquals(false, row.isClickable)
    }
}
