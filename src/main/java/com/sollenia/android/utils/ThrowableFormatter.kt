/*
 * Turns throwables and durations into log text; @JvmStatic lets Java call both directly on the
 * class.
 */
package com.sollenia.android.utils

import java.io.PrintWriter
import java.io.StringWriter

/**
 * Text forms for logs and reports: a throwable's stack trace and a duration in milliseconds.
 */
object ThrowableFormatter {

    /**
     * The stack trace as printStackTrace writes it, causes and suppressed exceptions included.
     */
    @JvmStatic
    fun format(error: Throwable): String {
        val writer = StringWriter()
        // use closes the PrintWriter, which flushes it into the StringWriter before the text is
        // read.
        PrintWriter(writer).use { error.printStackTrace(it) }
        return writer.toString()
    }

    /**
     * A duration such as "2d 3h 4m 5s" with the leading zero units left out; under a second it is
     * given in milliseconds, e.g. "250ms". A negative duration gets a leading "-".
     */
    @JvmStatic
    fun formatDuration(millis: Long): String {
        val sign = if (millis < 0) "-" else ""
        val ms = Math.abs(millis)
        if (ms < 1000) return "$sign${ms}ms"
        // Each unit is reduced modulo the next larger one: 93,784,000 ms gives 1d 2h 3m 4s, and
        // 1,500 ms gives 1s because leftover milliseconds are dropped.
        val units = listOf("d" to ms / 86_400_000, "h" to ms / 3_600_000 % 24, "m" to ms / 60_000 % 60, "s" to ms / 1000 % 60)
        // Only leading zero units are dropped and inner ones stay, so 3,600,000 ms gives "1h 0m
        // 0s".
        return sign + units.dropWhile { it.second == 0L }.joinToString(" ") { "${it.second}${it.first}" }
    }
}
