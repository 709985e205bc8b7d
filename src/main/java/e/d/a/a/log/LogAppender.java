/*
 * Contract for a log sink that accepts entries one at a time and can later write the stored
 * entries through a LogFormatter, filtered by tag and row count and in either order.
 */
package e.d.a.a.log;

import java.io.IOException;

public interface LogAppender {

    void log(String tag, String msg);

    void write(Appendable stream, LogFormatter formatter, String tagFilter, int lastRows, boolean reverseOrder) throws IOException;
}
