/*
 * Starts QuoteServer.java in a separate JVM through the single-file source launcher. It serves the
 * given data on the port taken from the app's CONFIG_API_URL and is stopped by close. Wrapping it
 * in `use` ties the server's lifetime to one test block.
 */
package com.sollenia.quotes.api

import com.sollenia.quotes.R
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

/**
 * Runs the quote-server stand-in (stubs/quote-server/QuoteServer.java) with `java` on the port of
 * CONFIG_API_URL, serving [data]. While another run holds the port it waits for it to go.
 */
class QuoteServerProcess(data: String, minAppVersion: Int) : AutoCloseable {
    private val process = start(data, minAppVersion)

    override fun close() {
        process.destroy()
        // Waiting for exit frees the port before the next test starts its own server.
        process.waitFor()
    }

    private fun start(data: String, minAppVersion: Int): Process {
        val port = URL(RuntimeEnvironment.getApplication().getString(R.string.CONFIG_API_URL)).port
        // The data goes to the server by file path and is deleted when the test JVM exits.
        val file = File.createTempFile("quotes", ".json").apply { writeText(data); deleteOnExit() }
        // Uses the same JDK that runs the tests.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            val process = ProcessBuilder(java, "stubs/quote-server/QuoteServer.java", "$port", file.path, "$minAppVersion")
                .redirectErrorStream(true).start()
            val out = process.inputStream.bufferedReader()
            val line = out.readLine()
            // A first line starting with "listening" means ready; any other output or EOF means
            // this attempt failed.
            if (line != null && line.startsWith("listening")) {
                // Draining the rest of the output stops the server from blocking on a full pipe.
                thread(isDaemon = true) { runCatching { out.forEachLine { } } }
                return process
            }
            // Retries once a second for up to 60 s, for example while an earlier server still
            // holds the port.
            process.waitFor()
            check(System.currentTimeMillis() < deadline) { "quote server did not start: $line" }
            Thread.sleep(1000)
        }
    }
}
