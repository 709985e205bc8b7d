package com.sollenia.quotes.notif;

import com.sollenia.quotes.db.QuoteData;
import com.sollenia.quotes.source.Quote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.LocalDate;

/**
 * Picks the quotes whose price move crosses their threshold and hands them to the sink in one
 * list.
 */
public final class NotifDecider {
    private final PriceChangeNotifier sink;
    private final Map<String, LocalDate> showingNotifs;
    private final Map<String, LocalDate> hiddenNotifs;

    public final void collectAlerts(List<Quote> quotes, Map<String, QuoteData> qdmap) throws Exception {
        ArrayList<PriceChangeNotifier.NotifItem> result = new ArrayList<>();
        for (Quote q : quotes) {
            // A quote whose formula yields null is skipped.
            QuoteData qd = q.getFormula().evaluateQuote(qdmap);
            PriceChangeNotifier.NotifItem notifItem;
            if (qd != null) {
                notifItem = new PriceChangeNotifier.NotifItem(q, qd);
                // Relative move from the previous close. For example, close 100 and last 95 give
                // 0.05, which meets a threshold of 0.04, so needShow is true.
                double priceChangePercent = Math.abs(qd.getLast() - qd.getClosePrev()) / qd.getClosePrev();
                boolean needShow = priceChangePercent >= q.getNotifThreshold();
                // For a threshold of 0.04, a move of 0.035 lies between 80% and 100% of it, so an
                // entry matching a showing one is posted again.
                boolean needKeep = priceChangePercent <= q.getNotifThreshold() * 0.8;
                if (needShow) {
                    // Not posted again while the same entry is already recorded as hidden.
                    if (this.matchesHiddenNotif(notifItem)) {
                        notifItem = null;
                    }
                } else if (!this.matchesShowingNotif(notifItem) || needKeep || this.matchesHiddenNotif(notifItem)) {
                    // Below the threshold only a showing entry that is not kept or hidden yet passes.
                    notifItem = null;
                }
            } else {
                notifItem = null;
            }

            if (notifItem != null) {
                result.add(notifItem);
            }
        }

        // Posted on every call, even when the list is empty.
        this.sink.postUpdate(result);
    }

    private final boolean matchesShowingNotif(PriceChangeNotifier.NotifItem item) {
        return Intrinsics.areEqual(this.showingNotifs.get(item.getQuote().getId()), item.getEntry());
    }

    private final boolean matchesHiddenNotif(PriceChangeNotifier.NotifItem item) {
        return Intrinsics.areEqual(this.hiddenNotifs.get(item.getQuote().getId()), item.getEntry());
    }

    public NotifDecider(PriceChangeNotifier sink, Map<String, LocalDate> showingNotifs, Map<String, LocalDate> hiddenNotifs) {
        this.sink = sink;
        this.showingNotifs = showingNotifs;
        this.hiddenNotifs = hiddenNotifs;
    }
}
