/*
 * Builds a crash report for a Throwable, wraps it in an email intent and posts a notification that
 * opens that intent. As the thread's uncaught exception handler it reports first and then passes
 * the crash on to the wrapped default handler. sendReport formats the stack, logs it and waits for
 * the log to flush, records an analytics error, then appends a bug report and recent log lines.
 * Each of those steps runs inside runSafely, so a step that throws adds its own error text to the
 * report and the remaining steps still run.
 */
package com.sollenia.quotes.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.sollenia.android.utils.ThrowableFormatter
import e.d.a.a.log.Log2
import e.d.a.a.log.PatternFormatter
import e.d.a.a.log.DatabaseAppender
import com.sollenia.android.utils.email.EmailComposer
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.util.analytics.AnalyticsEvents
import java.util.concurrent.TimeUnit

class ErrorHandler(private val context: Context, private val defaultHandler: Thread.UncaughtExceptionHandler) : Thread.UncaughtExceptionHandler {

    /**
     * The localized message appears both above and below the report, which is framed by dashed
     * lines; the recipient address comes from a string resource.
     */
    private fun buildEmailIntent(reportContent: String): Intent {
        val subject = context.getString(R.string.app_name) + ": " + context.getString(R.string.error_report_email_subject)
        val message: String = context.getString(R.string.error_report_email_body_message)
        val bodyText = message + "\n\n" +
                "--------------------\n" +
                reportContent +
                "--------------------\n\n" +
                message
        return EmailComposer(context).createIntent(
                context.getString(R.string.CONFIG_SUPPORT_EMAIL),
                subject,
                bodyText
        )
    }

    /**
     * Any Throwable from block is caught and written into report under a header, after a blank
     * line when report already has text, instead of being rethrown.
     */
    private fun runSafely(report: StringBuilder, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            with(report) {
                if (length > 0) {
                    append("\n\n")
                }
                append("EXCEPTION HANDLING ERROR:\n")
                append(ThrowableFormatter.format(e))
            }
        }
    }

    private fun showNotification(emailIntent: Intent) {
        val title: String = context.getString(R.string.app_name) + ": " + context.getString(R.string.error_report_notif_title)

        val b = NotificationCompat.Builder(context, "error_reports")
        b.setSmallIcon(android.R.drawable.stat_notify_error)
        b.setContentTitle(title)
        b.setContentText(context.getString(R.string.error_report_notif_text))
        // Request code 0 with FLAG_UPDATE_CURRENT makes a later report update the extras of the
        // existing PendingIntent rather than add a second one.
        b.setContentIntent(PendingIntent.getActivity(context, 0, emailIntent,
            PendingIntent.FLAG_UPDATE_CURRENT))
        b.setAutoCancel(true)

        // Requires the application context to be App; any other type throws ClassCastException
        // here.
        val app = context.applicationContext as App
        app.notificationHelper.showNotification(0, b.build())
    }

    /**
     * Writes into the receiver the bug report for action, then the stack text, then recent log
     * lines from the current appender, with MM-dd HH:mm:ss.SSS timestamps, a length limit of 150
     * and the package name, minus any ".debug" suffix, replaced by "[pkg]".
     */
    private fun Appendable.appendLogs(action: String, errorStack: String) {
        BugReport(context).writeReport(this, action)
        append("\n\n")
        append(errorStack)
        append("\n")
        val formatter = PatternFormatter("MM-dd HH:mm:ss.SSS")
        formatter.setMaxLength(150)
        formatter.addReplacement(context.packageName.removeSuffix(".debug"), "[pkg]")
        Log2.getAppender().write(this, formatter, null, 30, false)
    }

    /**
     * The outer runSafely catches a failure in formatting err itself; each nested block catches
     * only its own failure.
     */
    fun sendReport(err: Throwable, action: String) {
        val report = StringBuilder()
        runSafely(report) {
            val errorStack = ThrowableFormatter.format(err)
            // Waits up to 100 ms for the appender to flush so the logged error can be in the lines
            // read back by appendLogs; the cast needs the appender to be a DatabaseAppender, and a
            // failed cast goes into the report.
            runSafely(report) {
                Log2.log("error", errorStack)
                (Log2.getAppender() as DatabaseAppender).awaitFlush(100, TimeUnit.MILLISECONDS)
            }

            runSafely(report) {
                AnalyticsEvents(context).logError(err, action)
            }

            runSafely(report) {
                if (report.length > 0) {
                    report.append("\n\n")
                }
                report.appendLogs(action, errorStack)
            }
        }

        // Runs outside runSafely, so a failure while building the intent or posting the
        // notification reaches the caller.
        showNotification(buildEmailIntent(report.toString()))
    }


    /**
     * The default handler is called even when reporting throws, so normal crash handling still
     * follows.
     */
    override fun uncaughtException(thread: Thread, error: Throwable) {
        try {
            sendReport(error, "unhandled_error")
        } catch (deError: Throwable) {
            Log.e("ErrorHandler", "Uncaught exception handling error", deError)
        }

        defaultHandler.uncaughtException(thread, error)
    }
}
