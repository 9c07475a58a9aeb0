/*
 * Checks the application's crash handling: a crash report is written to last_crash.txt in the
 * files directory, the throwable is passed on to the default handler that was set before, and
 * repeated onCreate calls install the handler only once. It also checks that reading the report
 * deletes the file, so a second read returns null. The default handler is global to the process,
 * so the before and after hooks save it and put it back to keep other tests unaffected.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class CrashFileTest {

    private val app = ApplicationProvider.getApplicationContext<GroundhogApplication>()
    private val crashFile get() = File(app.filesDir, "last_crash.txt")
    private var original: Thread.UncaughtExceptionHandler? = null

    @Before
    fun saveHandler() {
        original = Thread.getDefaultUncaughtExceptionHandler()
    }

    @After
    fun restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original)
    }

    @Test
    fun crashIsSavedHandedOnAndReadOnce() {
        val handedOn = mutableListOf<Throwable>()
        // This recording handler is the one the application's handler should pass throwables on
        // to; handedOn collects whatever reaches it.
        Thread.setDefaultUncaughtExceptionHandler { _, t -> handedOn += t }
        // The install flag lives for the whole test process; clear it so this application installs.
        GroundhogApplication::class.java.getDeclaredField("handlerInstalled").apply { isAccessible = true }.setBoolean(null, false)
        app.onCreate()
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        app.onCreate()
        // A second onCreate must not wrap the handler again, so the default handler stays the same
        // instance.
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())

        val boom = IllegalStateException("boom")
        handler.uncaughtException(Thread.currentThread(), boom)
        assertEquals(listOf<Throwable>(boom), handedOn)

        val trace = GroundhogApplication.readAndClearLastCrash(app)!!
        assertTrue(trace, trace.startsWith("Time: "))
        assertTrue(trace, trace.contains("Thread: ${Thread.currentThread().name}"))
        assertTrue(trace, trace.contains("IllegalStateException: boom"))
        assertFalse(crashFile.exists())
        // The first read deleted the file, so nothing is left to return.
        assertNull(GroundhogApplication.readAndClearLastCrash(app))
    }

    @Test
    fun blankCrashFileCountsAsNoCrashAndIsRemoved() {
        // Content that is only whitespace counts as no crash, and the file is still deleted.
        crashFile.writeText(" \n")
        assertNull(GroundhogApplication.readAndClearLastCrash(app))
        assertFalse(crashFile.exists())
    }
}
