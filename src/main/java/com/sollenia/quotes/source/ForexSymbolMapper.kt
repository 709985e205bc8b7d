/*
 * Maps a currency to "fx." followed by USD's code and its own code.
 */
package com.sollenia.quotes.source

import com.sollenia.quotes.source.Currency.USD

object ForexSymbolMapper : (Currency) -> String {

    override fun invoke(currency: Currency) = "fx.${USD.code}${currency.code}"
}
