/*
 * Covers the path from the dev log to a mailed attachment. Lines logged through Log2 into a
 * DatabaseAppender end the report file that BugReport builds. EmailComposer wraps that file in a
 * mailto ACTION_SENDTO intent whose EXTRA_STREAM is a content URI of the attachments provider, and
 * the provider serves the file's name, size and bytes through the ContentResolver. The second test
 * checks that the provider refuses, with SecurityException, a path that climbs out of its folder.
 */
package com.sollenia.quotes.util

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.sollenia.android.utils.email.EmailComposer
import e.d.a.a.log.DatabaseAppender
import e.d.a.a.log.Log2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BugReportTest {

    @Test
    fun debugReportFileIsMailedAndServedByTheAttachmentsProvider() {
        val app = RuntimeEnvironment.getApplication()
        // The appender is set before logging, so both lines reach the database the report reads;
        // 5000 is its row cap.
        Log2.setAppender(DatabaseAppender(app, "dev_log", 5000))
        Log2.log("sync", "started")
        Log2.log("sync", "finished")

        val file = BugReport(app).createReportFile()
        val text = file.readText()
        assertTrue(text, text.contains("app: com.sollenia.quotes 1.0 (1)"))
        // trimEnd drops the final newline, so the last two lines are the two log entries, in
        // order; endsWith leaves room for whatever the formatter puts before the tag.
        val lastLines = text.trimEnd().lines().takeLast(2)
        assertTrue(text, lastLines[0].endsWith("[sync] started") && lastLines[1].endsWith("[sync] finished"))

        val intent = EmailComposer(app).createIntentWithAttachment("support@example.com", "Debug info", "body", file)
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals(Uri.parse("mailto:"), intent.data)
        assertArrayEquals(arrayOf("support@example.com"), intent.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("body", intent.getStringExtra(Intent.EXTRA_TEXT))

        // The file is attached as a content URI under the provider's authority, not as a file URI;
        // everything below resolves it through the ContentResolver.
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.sollenia.quotes.attachmentsprovider", uri.authority)
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("debug_info.txt", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            // The size the provider reports must equal the length of the file on disk.
            assertEquals(file.length(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        assertEquals(text, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.decodeToString())

        // A name the URI percent-encodes is served under that name too.
        val spaced = java.io.File(app.cacheDir, "debug info.txt").apply { writeText("spaced") }
        val spacedUri = EmailComposer(app).createIntentWithAttachment("support@example.com", "Debug info", "body", spaced)
            .getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The read succeeds only if the provider turns the URI's encoded space back into the real
        // file name.
        assertEquals("spaced", app.contentResolver.openInputStream(spacedUri)!!.use { it.readBytes() }.decodeToString())
    }

    @Test(expected = SecurityException::class)
    fun attachmentsProviderServesNothingOutsideItsFolder() {
        val app = RuntimeEnvironment.getApplication()
        // Uri.parse keeps the .. segments, which would reach the shared preferences; opening must
        // throw rather than return a stream.
        app.contentResolver.openInputStream(Uri.parse("content://com.sollenia.quotes.attachmentsprovider/../../shared_prefs/install_info.xml"))
    }
}
