/*
 * Measures wall-clock time between a currentTimeMillis reading and now.
 */
package app.report

object Timer {
    /**
     * Milliseconds since startMillis, a System.currentTimeMillis() reading.
     */
    fun elapsedSince(startMillis: Long): Long = System.currentTimeMillis() - startMillis
}
