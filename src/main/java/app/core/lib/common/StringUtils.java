/*
 * Cuts text without failing on null: truncateTag turns a null tag into an empty string, then both
 * go through truncate, which returns the input itself when it already fits.
 */
package app.core.lib.common;

public final class StringUtils {

    private StringUtils() {}

    /**
     * Cuts text to at most maxLength characters; null stays null.
     */
    public static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) return text;
        // A negative maxLength reaches substring and makes it throw.
        return text.substring(0, maxLength);
    }

    /**
     * Cuts a log tag to at most maxLength characters; a null tag becomes "".
     */
    public static String truncateTag(String tag, int maxLength) {
        return tag == null ? "" : truncate(tag, maxLength);
    }
}
