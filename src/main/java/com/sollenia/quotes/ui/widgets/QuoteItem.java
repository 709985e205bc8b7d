/*
 * Wraps one quote with its price data, an optional watchlist note and a fixed timestamp, and turns
 * them into display strings and a colour through the formatter the cache holds for the quote's
 * source. The difference and percent are recomputed from stats on each call, while the change test
 * and the icon are computed once on first use and reused.
 */
package com.sollenia.quotes.ui.widgets;

import android.graphics.drawable.Drawable;

import com.sollenia.quotes.db.QuoteData;
import com.sollenia.quotes.db.WatchlistItem;
import com.sollenia.quotes.source.Quote;
import com.sollenia.quotes.source.QuoteFormatter;
import com.sollenia.quotes.source.SourceCache;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class QuoteItem {
    private final Quote quote;
    private final QuoteData stats;
    private final WatchlistItem note;
    private final long now;
    private final QuoteFormatter formatter;
    private final Lazy<Boolean> hasChanged;
    private final Lazy<Drawable> drawable;

    public QuoteItem(SourceCache cache, Quote quote, QuoteData stats, WatchlistItem note, long now) {
        this.quote = quote;
        this.stats = stats;
        this.note = note;
        this.now = now;
        // Fetched once here and shared by every formatting method and both lazy values.
        this.formatter = cache.getOrCreate(quote.getSource());
        // A change counts only if it is visible in the formatted value or percent
        this.hasChanged = LazyKt.lazy(() ->
                !Intrinsics.areEqual(formatter.formatValue(this.stats, 0.0), formatter.formatValue(this.stats, computeDifference()))
                        || !Intrinsics.areEqual(formatter.formatPercent(0.0), formatter.formatPercent(computePercent())));
        this.drawable = LazyKt.lazy(() -> formatter.getIcon(this.quote));
    }

    private double computePercent() {
        // Relative to the previous close: last 105 against 100 gives 100 * 5 / 100 = 5.
        return 100 * computeDifference() / stats.getClosePrev();
    }

    private double computeDifference() {
        return stats.getLast() - stats.getClosePrev();
    }

    private boolean isChanged() {
        return hasChanged.getValue();
    }

    public int pickByState(int positiveColor, int negativeColor, int neutralColor) {
        if (isChanged()) {
            // A visible change picks positiveColor only for a strictly positive percent; zero or
            // below picks negativeColor.
            return !(computePercent() > 0) ? negativeColor : positiveColor;
        }
        return neutralColor;
    }

    public String formatDifference() {
        return formatter.formatSignedValue(stats, computeDifference());
    }

    public String formatPercent() {
        return formatter.formatPercent(computePercent());
    }

    public String getSourceName() {
        return formatter.getDisplayName(quote);
    }

    public Drawable getDrawable() {
        return drawable.getValue();
    }

    public String formatTotal() {
        return formatter.formatValue(stats, stats.getLast());
    }

    public String formatCount() {
        return formatter.formatStatus(quote, stats);
    }

    public String formatRange() {
        return formatter.describe(quote, stats);
    }

    public String getTitle() {
        // A missing note and a note without a title both fall back to the source name.
        if (note != null) {
            String title = note.getTitle();
            if (title != null) {
                return title;
            }
        }
        return getSourceName();
    }

    public boolean isFresh() {
        // Judged against the now captured at construction, not the time of this call.
        return formatter.isFresh(now, stats);
    }
}
