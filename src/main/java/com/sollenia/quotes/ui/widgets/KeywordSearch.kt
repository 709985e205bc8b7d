package com.sollenia.quotes.ui.widgets

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

/**
 * Busca de texto no código do item e no título (em inglês e no idioma atual), ambos criados por "keywordsOf".
 */
class KeywordSearch<T>(val context: Context,
		private val items: List<T>,
		private val keywordsOf: (T) -> ItemKeywords) {

	data class ItemKeywords(val code: String, val titleId: Int)

	// usado para ter a busca em ENGLISH
	private val localizedContext: Context by lazy {
		/**
		 * Below API 17 there is no createConfigurationContext, so the "English" keyword is just
		 * the current-locale title again.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			val conf = Configuration(context.resources.configuration)
			conf.setLocale(Locale.ENGLISH)
			context.createConfigurationContext(conf)
		} else {
			context
		}
	}

	/**
	 * Case folding always uses ENGLISH so it does not shift with the device locale, for example
	 * the Turkish dotless i.
	 */
	private fun lowerLocalizedString(titleId: Int): String = localizedContext.getString(titleId).lowercase(Locale.ENGLISH)

	private fun lowerString(titleId: Int): String = context.getString(titleId).lowercase(Locale.ENGLISH)

	private var index: List<IndexedItem<T>>? = null

	private data class IndexedItem<out T>(val item: T, val keywords: List<String>)

	// string null ou vazio, retornar todos
	fun search(text: String?): List<T> {
		if (text == null || text == "") {
			return items // retorna e mantém a ordem atual
		}
		/**
		 * Keywords are built once, on the first non-empty search, and reused for every later
		 * search.
		 */
		val index = this.index ?: items.map { item ->
			val ik = keywordsOf(item)
			IndexedItem(item, listOf(
					ik.code.lowercase(Locale.ENGLISH),
					lowerLocalizedString(ik.titleId), // em inglês
					lowerString(ik.titleId) // modo nativo
			))
		}.also { this.index = it }
		/**
		 * Keeps the items' order; an item matches when any of its three keywords contains the
		 * lowercased query.
		 */
		return index.mapNotNull {
			val text = text.lowercase(Locale.ENGLISH) // já foi verificado acima
			// achou uma ocorrência no index de qualquer item, retornar
			it.item.takeIf { _ ->
				it.keywords.any { keyword ->
					keyword.contains(text)
				}
			}
		}
	}
}
