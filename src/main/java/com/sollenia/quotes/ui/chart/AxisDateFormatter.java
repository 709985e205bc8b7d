/*
 * Formats chart axis timestamps as labels: a timestamp on the first day of January in the
 * formatter's time zone gets a year label, and any other gets a short month-and-day label. format
 * asks selectFormat, which moves the shared calendar to the timestamp and picks one of two
 * SimpleDateFormat instances created on first use. Patterns come from ICU's
 * DateTimePatternGenerator on API 24 and later, and from a fixed table keyed by locale on older
 * versions. The calendar and both formats are mutable fields reused across calls.
 */
package com.sollenia.quotes.ui.chart;

import androidx.core.os.LocaleListCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class AxisDateFormatter {

    /**
     * Created on first use by getYearFormat and kept for the life of this formatter.
     */
    private DateFormat yearFormat = null;
    private DateFormat dayFormat = null;
    /**
     * Reused by every selectFormat call; its time zone decides which day a timestamp falls on, so
     * the same instant can be the first of January in one zone and the last day of December in a
     * zone west of it.
     */
    private Calendar calendar;
    /**
     * Taken once from the first entry of the default locale list and used for both the pattern
     * choice and the month names.
     */
    private Locale locale = LocaleListCompat.getDefault().get(0);

    /**
     * The time zone fixes both the first-of-January check and the zone given to the formats built
     * later.
     */
    AxisDateFormatter(TimeZone timeZone) {

        calendar = Calendar.getInstance(timeZone);
    }

    /**
     * Only day and month are compared, so any hour of the first day of January in any year selects
     * the year format, and every other moment gets the day format.
     */
    private DateFormat selectFormat(long t) {
        calendar.setTimeInMillis(t);

        if (calendar.get(Calendar.DAY_OF_MONTH) == 1 && calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
            return getYearFormat();
        } else {
            return getDayFormat();
        }
    }

    private DateFormat getDayFormat() {
        // Formats are built lazily and cached, in the calendar's time zone. The locale is captured
        // once, so a locale change needs a new formatter.
        if (dayFormat == null) {
            dayFormat = new SimpleDateFormat(getDayPattern(locale), locale);
            dayFormat.setTimeZone(calendar.getTimeZone());
        }

        return dayFormat;
    }

    private DateFormat getYearFormat() {
        if (yearFormat == null) {
            yearFormat = new SimpleDateFormat(getYearPattern(locale), locale);
            yearFormat.setTimeZone(calendar.getTimeZone());
        }

        return yearFormat;
    }

    /**
     * Returns a pattern with abbreviated month and day in the order the locale prefers.
     */
    private static String getDayPattern(Locale locale) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // On API 24 and later ICU builds the best pattern for the skeleton MMMd, and the table
            // below is not consulted.
            return android.icu.text.DateTimePatternGenerator.getInstance(locale).getBestPattern("MMMd");
        } else {
            // Older versions try the full locale key first: en_GB becomes en_gb and hits its own
            // entry "d MMM", while en_US becomes en_us, misses, and falls back to the language key
            // en, giving "MMM d".
            String pattern = lookupDayPattern(locale.toString().toLowerCase(Locale.ENGLISH));
            if (pattern != null)
                return pattern;
            else {
                pattern = lookupDayPattern(locale.getLanguage().toLowerCase(Locale.ENGLISH));
                if (pattern != null)
                    return pattern;
            }

            // Used when neither key is in the table, for example a language the table does not
            // list.
            return "MMM d";
        }
    }

    /**
     * Keys are lowercase language codes or language_region codes; any key without an entry returns
     * null so the caller can retry with a broader key.
     */
    private static String lookupDayPattern(String key) {
        switch (key) {
            case "af": return "MMM d";
            case "agq": return "d MMM";
            case "ak": return "MMM d";
            case "am": return "MMM d";
            case "ar": return "d MMM";
            case "asa": return "MMM d";
            case "az": return "d MMM";
            case "bas": return "d MMM";
            case "be": return "d MMM";
            case "bem": return "MMM d";
            case "bez": return "MMM d";
            case "bm": return "d MMM";
            case "bn": return "d MMM";
            case "brx": return "d-MMM";
            case "bs": return "dd. MMM";
            case "ca": return "d MMM";
            case "cgg": return "MMM d";
            case "chr": return "MMM d";
            case "cs": return "d. M.";
            case "cy": return "d MMM";
            case "da": return "d. MMM";
            case "dav": return "MMM d";
            case "de": return "d. MMM";
            case "dje": return "d MMM";
            case "dua": return "d MMM";
            case "dyo": return "d MMM";
            case "dz": return "\u0f66\u0fa4\u0fb1\u0f72\u0f0bLLL \u0f5a\u0f7a\u0f0bd";
            case "ebu": return "MMM d";
            // Text in single quotes is printed literally by SimpleDateFormat; the pt entry
            // likewise prints the day, the word de, then the month.
            case "ee": return "MMM d 'lia'";
            case "el": return "d MMM";
            case "en": return "MMM d";
            case "en_au": return "d MMM";
            case "en_bw": return "dd MMM";
            case "en_bz": return "dd MMM";
            case "en_gb": return "d MMM";
            case "en_mt": return "dd MMM";
            case "en_za": return "dd MMM";
            case "en_zw": return "dd MMM";
            case "es": return "d MMM";
            case "es_us": return "MMM d";
            case "et": return "d. MMM";
            case "eu": return "MMM d";
            case "ewo": return "d MMM";
            // L is the stand-alone month form, while M is the form used inside a date.
            case "fa": return "d LLL";
            case "ff": return "d MMM";
            case "fi": return "d. MMM";
            case "fil": return "MMM d";
            case "fr": return "d MMM";
            case "gsw": return "d. MMM";
            case "gu": return "d MMM";
            case "guz": return "MMM d";
            case "ha": return "MMM d";
            case "he": return "d \u05d1MMM";
            case "hi": return "d MMM";
            case "hr": return "d. MMM";
            case "hu": return "MMM d.";
            case "hy": return "d MMM";
            case "id": return "d MMM";
            case "ig": return "MMM d";
            case "it": return "d MMM";
            case "ja": return "M\u6708d\u65e5";
            case "jmc": return "MMM d";
            case "ka": return "d MMM";
            case "kab": return "d MMM";
            case "kam": return "MMM d";
            case "kde": return "MMM d";
            case "kea": return "d MMM";
            case "khq": return "d MMM";
            case "ki": return "MMM d";
            case "kln": return "MMM d";
            case "km": return "d MMM";
            case "kn": return "d MMM";
            case "ko": return "MMM d\uc77c";
            case "ks": return "d-MMM";
            case "ksb": return "MMM d";
            case "ksf": return "d MMM";
            case "lag": return "MMM d";
            case "lg": return "MMM d";
            case "ln": return "d MMM";
            case "lo": return "MMM d";
            case "lt": return "MMM d";
            case "lu": return "d MMM";
            case "luo": return "MMM d";
            case "luy": return "MMM d";
            case "lv": return "d. MMM";
            case "mas": return "MMM d";
            case "mer": return "MMM d";
            case "mfe": return "d MMM";
            case "mg": return "d MMM";
            case "mgh": return "MMM d";
            case "mk": return "MMM d";
            case "ml": return "MMM d";
            case "mn": return "MMM d";
            case "mr": return "d MMM";
            case "ms": return "d MMM";
            case "mua": return "d MMM";
            case "my": return "MMM d";
            case "naq": return "MMM d";
            case "nb": return "d. MMM";
            case "nd": return "MMM d";
            case "nmg": return "d MMM";
            case "nn": return "d. MMM";
            case "nus": return "d MMM";
            case "nyn": return "MMM d";
            case "pl": return "d MMM";
            case "pt": return "d 'de' MMM";
            case "rn": return "d MMM";
            case "ro": return "d MMM";
            case "rof": return "MMM d";
            case "root": return "MMM d";
            case "ru": return "d MMM";
            case "rwk": return "MMM d";
            case "saq": return "MMM d";
            case "sbp": return "MMM d";
            case "seh": return "d MMM";
            case "ses": return "d MMM";
            case "sg": return "d MMM";
            case "shi": return "d MMM";
            case "si": return "MMM d";
            case "sk": return "d. MMM.";
            case "sl": return "d. MMM";
            case "sn": return "MMM d";
            case "so": return "MMM d";
            case "sr": return "d. MMM";
            case "sv": return "d MMM";
            case "sw": return "d MMM";
            case "swc": return "d MMM";
            case "ta": return "d MMM";
            case "te": return "d MMM";
            case "teo": return "MMM d";
            case "th": return "d MMM";
            case "to": return "d MMM";
            // MMMM prints the full month name rather than the abbreviation used by the other
            // entries.
            case "tr": return "d MMMM";
            case "twq": return "d MMM";
            case "tzm": return "MMM d";
            case "ur": return "d MMM";
            case "vai": return "MMM d";
            case "vi": return "dd MMM";
            case "vun": return "MMM d";
            case "xog": return "MMM d";
            case "yav": return "d MMM";
            case "yo": return "MMM d";
            case "zh": return "M\u6708d\u65e5";
            case "zu": return "MMM d";
        }

        return null;
    }

    /**
     * Year label pattern: ICU returns the locale's best pattern for the yyyy skeleton, while older
     * versions use a plain four-digit year.
     */
    private static String getYearPattern(Locale locale) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return android.icu.text.DateTimePatternGenerator.getInstance(locale).getBestPattern("yyyy");
        } else {
            return "yyyy";
        }
    }

    /**
     * The Date is built from the same t that chose the format, so the label and the choice of
     * format always agree.
     */
    String format(long t) {
        return selectFormat(t).format(new Date(t));
    }

}
