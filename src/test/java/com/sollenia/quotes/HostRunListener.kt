/*
 * Puts a printing handler in as the JVM default before every test, replacing whatever the previous
 * test's App installed.
 */
package com.sollenia.quotes

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Does the Android runtime's part that Robolectric leaves out: before each test (so before its
 * Application is made) a default uncaught-exception handler is in place, as the runtime's own is on
 * a device; App chains its crash handler to it. Registered with surefire in pom.xml.
 */
class HostRunListener : RunListener() {
    /**
     * It only prints the thread and the stack trace, so an uncaught error is reported and the run
     * carries on.
     */
    private val runtimeHandler = Thread.UncaughtExceptionHandler { thread, error ->
        System.err.println("uncaught exception in $thread")
        error.printStackTrace()
    }

    override fun testStarted(description: Description) {
        Thread.setDefaultUncaughtExceptionHandler(runtimeHandler)
    }
}
