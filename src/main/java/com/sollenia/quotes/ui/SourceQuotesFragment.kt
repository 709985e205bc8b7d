/*
 * Configured only through arguments: create stores "fx_" plus the code and a title resource, so
 * create("USD") gives source "fx_USD" and a title that ends in " USD".
 */
package com.sollenia.quotes.ui

import android.os.Bundle
import com.sollenia.quotes.R

/**
 * The forex list of one currency: its pairs with every other currency, from the "fx_<code>"
 * source. MainFragment opens it for the first favourite currency.
 */
class SourceQuotesFragment : SourceFragment() {

    companion object {
        fun create(currencyCode: String) = SourceQuotesFragment().apply {
            arguments = Bundle().apply {
                putString("sourceId", "fx_$currencyCode")
                putInt("titleResId", R.string.FOREX_GROUP_TITLE)
            }
        }
    }

    override val title: String by lazy {
        // Lazy, so it is first read after attach, when both the arguments and a context exist.
        getString(requireArguments().getInt("titleResId")) + " " + requireArguments().getString("sourceId")!!.removePrefix("fx_")
    }
}
