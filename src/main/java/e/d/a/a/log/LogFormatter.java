/*
 * Formats one log entry into the given Appendable and returns it so that the caller can chain
 * further appends.
 */
package e.d.a.a.log;

import java.io.IOException;

public interface LogFormatter {

    Appendable format(Appendable builder, long time, String tag, String msg) throws IOException;
}
