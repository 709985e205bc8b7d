/*
 * Orders quotes by a caller-supplied list of currency codes, falling back to each currency's rank
 * for codes not in the list.
 */
package com.sollenia.quotes.ui.widgets;

import com.sollenia.quotes.source.Currency;
import com.sollenia.quotes.source.Quote;

import java.util.Comparator;
import java.util.List;

import kotlin.comparisons.ComparisonsKt;

public final class QuoteComparator implements Comparator<Quote> {
    private final List<String> sourceOrder;

    public QuoteComparator(List<String> sourceOrder) {
        this.sourceOrder = sourceOrder;
    }

    @Override
    public int compare(Quote a, Quote b) {
        // Quotes with the same base are ordered by their unit, others by their base
        boolean differentBase = a.getBase() != b.getBase();
        Currency aUnit = differentBase ? a.getBase() : a.getUnit();
        Currency bUnit = differentBase ? b.getBase() : b.getUnit();
        return compareByOrder(aUnit, bUnit, sourceOrder);
    }

    public static int compareByOrder(Currency aUnit, Currency bUnit, List<String> sourceOrder) {
        int aIndex = sourceOrder.indexOf(aUnit.getCode());
        int bIndex = sourceOrder.indexOf(bUnit.getCode());
        Integer aOrder;
        Integer bOrder;
        // Listed codes sort by list position and ahead of any unlisted code: with order [USD,
        // EUR], EUR against GBP returns -1 and USD against EUR is negative. A duplicated code
        // counts at its first position.
        if (aIndex != -1 && bIndex != -1) {
            aOrder = aIndex;
            bOrder = bIndex;
        } else {
            if (aIndex != -1) {
                return -1;
            }
            if (bIndex != -1) {
                return 1;
            }
            // Ranks decide only when neither code is listed.
            aOrder = aUnit.getRank();
            bOrder = bUnit.getRank();
        }
        return ComparisonsKt.compareValues(aOrder, bOrder);
    }
}
