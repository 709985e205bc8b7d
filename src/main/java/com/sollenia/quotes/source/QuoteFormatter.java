package com.sollenia.quotes.source;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;

import com.sollenia.quotes.R;
import com.sollenia.quotes.db.QuoteData;
import com.sollenia.quotes.ui.widgets.KeywordSearch;
import com.sollenia.quotes.util.LogTag;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.text.Regex;
import org.joda.time.DateTime;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * Formats quote data to be displayed to user.
 */
public class QuoteFormatter {
    private static final LogTag logger = new LogTag(QuoteFormatter.class);
    public static final Formatting formatting = new Formatting();
    /**
     * Matches a leading sign only when everything after it is zero, such as "-0.0" or "+0,00", so
     * nonzero values keep their sign. The comma covers locales that use it as the decimal
     * separator.
     */
    private static final Regex signPattern = new Regex("^[-+](?=0([.,]0*)?$)");

    private final Context context;
    private final QuoteSource source;
    private final boolean dateOnly;
    private final boolean useSecondary;
    // Cache lifetime of quotes in milliseconds.
    private final long cacheMillis;

    /**
     * Date-only sources format in the source's own time zone, while date-time formats keep the
     * default zone of the formatter. The format is built once, on first use.
     */
    private final Lazy<DateFormat> dateFormat = LazyKt.lazy(new Function0<DateFormat>() {
        @Override
        public DateFormat invoke() {
            Locale locale = LocaleListCompat.getAdjustedDefault().get(0);
            DateFormat format;
            if (isDateOnly()) {
                format = SimpleDateFormat.getDateInstance(DateFormat.SHORT, locale);
                format.setTimeZone(getSource().getTimeZone().toTimeZone());
            } else {
                format = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
            }
            return format;
        }
    });

    private final Lazy<String> sourceName = LazyKt.lazy(new Function0<String>() {
        @Override
        public String invoke() {
            return getContext().getString(getSource().getNameRes());
        }
    });

    public QuoteFormatter(
            Context context,
            QuoteSource source,
            boolean dateOnly,
            boolean useSecondary,
            long cacheMillis
    ) {
        this.context = context;
        this.source = source;
        this.dateOnly = dateOnly;
        this.useSecondary = useSecondary;
        this.cacheMillis = cacheMillis;
    }

    /**
     * Caches date-only quotes for one day, other quotes for one hour.
     */
    public QuoteFormatter(
            Context context,
            QuoteSource source,
            boolean dateOnly,
            boolean useSecondary
    ) {
        // 24 * 3600_000 is 86,400,000 ms (one day) and 3600_000 is 3,600,000 ms (one hour); both
        // fit in an int before widening to long.
        this(context, source,
                dateOnly,
                useSecondary,
                dateOnly
                        ? 24 * 3600_000
                        : 3600_000
        );
    }

    public static Regex getSignPattern() {
        return signPattern;
    }

    public String getDisplayName(Quote quote) {
        return context.getString(pickVariant(quote).getNameRes());
    }

    private Currency pickVariant(Quote quote) {
        return useSecondary ? quote.getUnit() : quote.getBase();
    }

    /**
     * Android context.
     */
    protected final Context getContext() {
        return context;
    }

    /**
     * Source of the quotes.
     */
    public final QuoteSource getSource() {
        return source;
    }

    protected String getSourceName() {
        return sourceName.getValue();
    }

    /**
     * Icon of the quote, or a placeholder if it has none.
     */
    public Drawable getIcon(Quote quote) {
        Integer iconRes = pickVariant(quote).getIcon();
        return ContextCompat.getDrawable(
                context,
                iconRes != null ? iconRes : R.drawable.asset_no_icon
        );
    }

    /**
     * Returns true if the quote is still fresh at the given time.
     *
     * @param now   current time in milliseconds
     * @param quote quote to check
     */
    public boolean isFresh(long now, QuoteData quote) {
        // Intraday quotes stay fresh for 4 hours (14,400,000 ms) after their time. Date-only
        // quotes are judged against a bound derived from the quote time in the source's time zone,
        // plus the same 4 hours. The L suffix keeps this arithmetic in long.
        return dateOnly
                ? now <
                new DateTime(quote.getTime(), source.getTimeZone())
                        .withTimeAtStartOfDay().plusDays(1).getMillis() + 4 * 3600_000L
                : now - quote.getTime() <
                4 * 3600_000L;
    }

    /**
     * Cache lifetime of quotes in milliseconds.
     */
    public final long getCacheMillis() {
        return cacheMillis;
    }

    private int decimalPlaces(double value) {
        // Smaller prices get more places: 0.05 shows 5, 1.2345 shows 4 and 95.5 shows 2. Negative
        // values are below 0.1, so they always get 5.
        return value < 0.1
                ? 5
                : value < 10
                ? 4
                : 2;
    }


    /**
     * True if quotes carry a date only.
     */
    public final boolean isDateOnly() {
        return dateOnly;
    }

    public KeywordSearch.ItemKeywords toCardModel(Quote quote) {
        Currency variant = pickVariant(quote);
        return new KeywordSearch.ItemKeywords(variant.getCode(), variant.getNameRes());
    }

    /**
     * Formats percent to be displayed on the screen.
     */
    public String formatPercent(double value) {
        // NaN and infinite values show as "0.0%" instead of being formatted.
        if (!Double.isInfinite(value)
                && !Double.isNaN(value)
                ) {
            // String.format uses the default locale, so the separator may be a comma. The forced
            // sign is dropped for zero results, so -0.04 shows as "0.0%".
            String result = String.format("%+.1f", value);
            return formatting.removeSign(result) + "%";
        }
        return "0.0%";
    }

    /**
     * Formats quotes price to be displayed on the screen.
     */
    public String formatValue(QuoteData quote, double value) {
        // Places follow the quote's last price when a quote is given, so all values of one quote
        // share a precision; otherwise they follow the value itself.
        return String.format(
                "%." + decimalPlaces(quote != null
                        ? quote.getLast()
                        : value) + "f",
                value
        );
    }

    /**
     * Formats quotes price to be displayed on the screen, with an explicit sign.
     */
    public String formatSignedValue(QuoteData quote, double value) {
        // Unlike formatValue, the quote must be non-null here, because its last price picks the
        // number of places.
        return formatting.removeSign(
                String.format("%+." + decimalPlaces(quote.getLast()) + "f", value)
        );
    }

    /**
     * Describe data status to the user.
     */
    public String formatStatus(Quote quote, QuoteData quoteData) {
        return context.getString(R.string.status,
                getDateFormat().format(new Date(quoteData.getTime()))
        );
    }

    /**
     * Describe quote and its source to the user.
     */
    public String describe(Quote quote, QuoteData quoteData) {
        // quoteData must be non-null. The non-breaking space keeps the bar attached to the source
        // name when the text wraps.
        return quote.getQuantity()
                + " " + quote.getBase().getCode()
                + " = " + formatValue(quoteData, quoteData.getLast())
                + " " + quote.getUnit().getCode()
                + " |\u00a0" + getSourceName();
    }

    private DateFormat getDateFormat() {
        return dateFormat.getValue();
    }

    public static final class Formatting {
        /**
         * Removes sign from zero. Sometimes "local" zero can be -0.00001 and
         * needs to be shown as "0.00" with no sign.
         */
        public String removeSign(String value) {
            return signPattern.replace(value, "");
        }
    }
}
