/*
 * Checks that creating App wires logging to DatabaseAppender, records the install (first-open date
 * set, install number 1) and makes App's crash handler the default uncaught-exception handler.
 */
package com.sollenia.quotes

import e.d.a.a.log.DatabaseAppender
import e.d.a.a.log.Log2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun startSetsUpLogInstallStateAndCrashHandler() {
        assertTrue(Log2.getAppender() is DatabaseAppender)
        assertNotEquals(0L, app.installInfo.firstOpenDate)
        assertEquals(1, app.installInfo.installNumber())
        assertSame(app.crashHandler, Thread.getDefaultUncaughtExceptionHandler())
    }
}
