/*
 * A fun interface, so a Kotlin lambda can serve as the report sink.
 */
package sink

/**
 * Receives the key/value pairs of a report.
 */
fun interface ReportSink {
    fun write(key: String, value: String)
}
