package com.sollenia.quotes.source;

import android.content.Context;

import java.util.List;

import org.joda.time.DateTimeZone;

public abstract class QuoteSource {
    private final String sourceId;
    private final int iconRes;
    private final int nameRes;
    private final DateTimeZone timeZone;
    private final double notifThreshold;

    /**
     * Creates data source.
     *
     * @param sourceId  provider identifier
     * @param iconRes   drawable resource of the source's icon
     * @param nameRes   string resource of the source's name
     * @param timeZone  time zone of the source's quotes
     * @param notifThreshold relative price change that raises a notification
     */
    public QuoteSource(
            String sourceId,
            int iconRes,
            int nameRes,
            DateTimeZone timeZone,
            double notifThreshold
    ) {
        // nameRes is a string resource id that QuoteFormatter passes to Context.getString for the
        // source name. timeZone drives date-only formatting and freshness.
        this.sourceId = sourceId;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.timeZone = timeZone;
        this.notifThreshold = notifThreshold;
    }

    /**
     * Available quote identifiers.
     */
    public abstract List<String> getQuoteIds();

    /**
     * Returns source's identifier.
     */
    public final String getSourceId() {
        return sourceId;
    }

    /**
     * Drawable resource of the source's icon.
     */
    public final int getIconRes() {
        return iconRes;
    }

    /**
     * Relative price change that raises a notification, e.g. 0.02 for 2%.
     */
    public final double getNotifThreshold() {
        return notifThreshold;
    }

    /**
     * Builds quote by its global (with source's prefix) identifier.
     *
     * @param quoteId quote identifier (with source's prefix), as it stored in the database
     * @return quote for display
     * @throws Exception contract violation occurred
     */
    public final Quote getQuote(String quoteId) throws Exception {
        // An id that fails the sourceId check is rejected before createQuote sees it, and the
        // message names both ids.
        if (!quoteId.startsWith(sourceId)) {
            throw new Exception("quoteId should start with sourceId (sourceId=" + sourceId + ", quoteId=" + quoteId + ")");
        }

        // A null from createQuote becomes an exception, so getQuote never returns null.
        Quote quote = createQuote(quoteId);
        if (quote == null) {
            throw new Exception("unknown quote (sourceId=" + sourceId + ", quoteId=" + quoteId + ")");
        }

        return quote;
    }

    /**
     * Builds quote by its identifier.
     *
     * @param quoteId quote identifier (with source's prefix)
     * @return quote for display, or null if the source doesn't know it
     * @throws Exception contract violation occurred
     */
    protected abstract Quote createQuote(String quoteId) throws Exception;

    /**
     * Time zone of the source's quotes.
     */
    public final DateTimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * String resource of the source's name.
     */
    public final int getNameRes() {
        return nameRes;
    }

    /**
     * Creates formatter of the source.
     */
    public QuoteFormatter createFormatter(Context context) {
        // The default formatter shows date and time, uses the base currency, and gets a one-hour
        // cache through the four-argument constructor.
        return new QuoteFormatter(context, this, false, false);
    }
}
