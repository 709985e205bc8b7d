/*
 * Builds a GroupItem tree in memory and flattens it with collectInto into "type:id" rows. The root
 * is expanded and complete, and the lists compared begin at its child; the group under it starts
 * collapsed.
 */
package com.sollenia.quotes.ui.list

import com.sollenia.quotes.db.QuoteData
import com.sollenia.quotes.source.Quote
import com.sollenia.quotes.ui.list.item.GroupItem
import com.sollenia.quotes.ui.list.item.Item
import com.sollenia.quotes.ui.list.item.ItemType
import com.sollenia.quotes.ui.list.item.QuoteItem
import org.junit.Assert.assertEquals
import org.junit.Test

// The item tree's rules: paths, the loading placeholder, the "more" divider and nested collapse.
class ListTreeTest {
    private fun rows(root: GroupItem) = ArrayList<Item>().also { root.collectInto(it) }.map { "${it.type}:${it.id}" }

    @Test
    fun groupShowsLoadingUntilEveryChildHasDataAndCollapsesNestedGroups() {
        val root = GroupItem("root", ItemType.NONE).apply { isExpanded = true; isComplete = true }
        val group = GroupItem("g", ItemType.QUOTE_GROUP).also { root.addChild(it) }
        val inner = GroupItem("in", ItemType.QUOTE_GROUP).also { group.addChild(it) }
        val a = QuoteItem(Quote.parse("fx_USD.USDEUR"), null).also { group.addChild(it) }
        // A path joins the ids from the root down with underscores.
        assertEquals("root_g_fx_USD.USDEUR", a.path)

        assertEquals(listOf("QUOTE_GROUP:g"), rows(root))
        group.toggleExpanded()
        // A child without data stands the whole group in for one loading row; an incomplete group
        // ends with a divider, and the row above it is marked selected.
        assertEquals(listOf("QUOTE_GROUP:g", "LOADING:loading", "DIVIDER:divider"), rows(root))
        // Once its only data-less child has data, the group lists its collapsed inner group and
        // the quote in place of the loading row.
        a.category = QuoteData("EUR", 0.9, 0L, 0.8, 0L)
        assertEquals(listOf("QUOTE_GROUP:g", "QUOTE_GROUP:in", "QUOTE:fx_USD.USDEUR", "DIVIDER:divider"), rows(root))
        assertEquals(true, a.isSelected)

        inner.toggleExpanded()
        // Collapsing the outer group also collapses the inner one it had expanded.
        group.toggleExpanded()
        assertEquals(false, inner.isExpanded)
    }
}
