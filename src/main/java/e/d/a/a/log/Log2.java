/*
 * Static entry point for logging: messages go to one process-wide LogAppender, which must be
 * installed with setAppender before the first log call.
 */
package e.d.a.a.log;

public class Log2 {

    private static LogAppender appender;

    public static void log(String tag, String msg) {
        getAppender().log(tag, msg);
    }

    public static LogAppender getAppender() {
        // Throws until setAppender has been called with a non-null appender.
        if (appender == null) throw new RuntimeException("appender not set");

        return appender;
    }

    public static void setAppender(LogAppender appender) {
        Log2.appender = appender;
    }
}
