/*
 * Collects support data through one ReportSink: writeReport sends its fixed lines, then
 * InfoReporter's, then the sorted install_info preferences, into any Appendable. createReportFile
 * points it at a cache file and appends the dev log after a blank line.
 */
package com.sollenia.quotes.util

import android.content.Context
import android.os.Build
import app.report.InfoReporter
import e.d.a.a.log.Log2
import e.d.a.a.log.PatternFormatter
import sink.ReportSink
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The device and app state for support: as text for an e-mail body, or together with the dev log
 * in a file to attach.
 */
class BugReport(private val context: Context) {

    /** versionName and versionCode, e.g. "1.0 (1)". */
    val appVersion: String
        get() {
            // Read anew on every access; versionCode is the deprecated int form, hence the
            // suppression.
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            @Suppress("DEPRECATION")
            return "${info.versionName} (${info.versionCode})"
        }

    /**
     * Writes one "key: value" line per item: app, device and install state, and the action or
     * screen the report is sent from.
     */
    fun writeReport(out: Appendable, action: String) {
        // The lambda is the ReportSink, so every item, InfoReporter's included, becomes a "key:
        // value" line on out.
        val line = ReportSink { key, value -> out.append(key).append(": ").append(value).append("\n") }
        line.write("app", "${context.packageName} ${appVersion}")
        line.write("action", action)
        // Local time with its zone offset; Locale.US keeps the digits ASCII whatever the device
        // language.
        line.write("time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date()))
        line.write("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        line.write("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        line.write("locale", "${Locale.getDefault()}, ${TimeZone.getDefault().id}")
        InfoReporter.report(context, line)
        // Sorting by key keeps the order the same from one report to the next.
        context.getSharedPreferences("install_info", Context.MODE_PRIVATE).all.toSortedMap()
            .forEach { (key, value) -> line.write(key, value.toString()) }
    }

    /**
     * The report followed by every row the dev log keeps, in a file in the cache dir.
     */
    fun createReportFile(): File {
        val file = File(context.cacheDir, "debug_info.txt")
        // The same file name is rewritten on each call, and use closes the writer even when
        // writing fails.
        file.bufferedWriter().use { out ->
            writeReport(out, "debug_info")
            out.append("\n")
            Log2.getAppender().write(out, PatternFormatter("MM-dd HH:mm:ss.SSS"), null, 0, false)
        }
        return file
    }
}
