/*
 * Each entry is built as the date and a space, then "[tag] ", then the message. The message first
 * goes through every find/replace pair in insertion order and is then truncated to maxLength when
 * that limit is positive.
 */
package e.d.a.a.log;

import app.core.lib.common.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Formats a log entry as optional date, optional [tag] and the message.
 */
public class PatternFormatter implements LogFormatter {

    /**
     * -1 or 0 means no truncation, because format truncates only when this is greater than 0.
     */
    private int maxLength;
    /**
     * Flat list of alternating find and replace strings; index 2i is a pattern and 2i+1 is its
     * replacement.
     */
    private List<String> replacements;
    private SimpleDateFormat dateFormat;
    private boolean showTag;

    public PatternFormatter(String datePattern) {
        // A null pattern leaves dateFormat null, and the date is then omitted from the output.
        if (datePattern != null) {
            dateFormat = new SimpleDateFormat(datePattern, Locale.ENGLISH);
        }
        maxLength = -1;
        showTag = true;

        replacements = new ArrayList<>();
        // Indents continuation lines of multi-line messages, so "a\nb" is written as "a\n\tb".
        addReplacement("\n", "\n\t");
    }

    @Override
    public Appendable format(Appendable builder, long time, String tag, String msg) throws IOException {
        if (dateFormat != null) {
            builder.append(dateFormat.format(new Date(time))).append(" ");
        }

        if (tag != null && showTag) {
            builder.append("[").append(tag).append("] ");
        }

        if (msg != null) {
            // Pairs apply in the order they were added, and each one sees the output of the
            // earlier ones.
            for (int i = 0; i < replacements.size() / 2; i++) {
                msg = msg.replace(replacements.get(i * 2), replacements.get(i * 2 + 1));
            }

            // Truncation runs after the replacements, so inserted characters such as the
            // continuation tabs count toward the limit.
            if (maxLength > 0) msg = StringUtils.truncate(msg, maxLength);
            builder.append(msg);
        }

        return builder;
    }

    /**
     * Add a text pattern to find in the log message and a string to replace it with.
     */
    public void addReplacement(String find, String replace) {
        replacements.add(find);
        replacements.add(replace);
    }

    /**
     * Set the max number of characters for each log message.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
