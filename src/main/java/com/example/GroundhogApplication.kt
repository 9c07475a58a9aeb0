package com.example

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Groundhog's [Application] class.
 *
 * Installs a [Thread.UncaughtExceptionHandler] that writes the crash stack
 * trace into a private file (`files/last_crash.txt`) before delegating to the
 * previous handler. [readAndClearLastCrash] reads that file once and removes it.
 */
class GroundhogApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        installCrashHandler()
    }

    private fun installCrashHandler() {
        // Runs once per process, so the handler never wraps itself.
        if (handlerInstalled) return
        handlerInstalled = true

        // Captured before replacing it, so the crash can still be handed on after the trace is
        // saved.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        val appContext = applicationContext

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // An exception inside the handler must never escape.
            try {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                // Locale.US keeps the timestamp digits and format the same on every device locale.
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                pw.println("Time: $timestamp")
                pw.println("Thread: ${thread.name}")
                pw.println()
                throwable.printStackTrace(pw)
                pw.flush()

                // Fixed file name, and writeText overwrites, so only the latest crash is kept.
                val file = File(appContext.filesDir, CRASH_FILE_NAME)
                file.writeText(sw.toString())
                Log.e(TAG, "Uncaught exception saved to ${file.absolutePath}", throwable)
            } catch (_: Throwable) {
                // Swallow: if we can't write the file we still want the
                // previous handler below to take over and end the process.
            }

            // Delegate only to a distinct previous handler; otherwise kill the process so it never
            // lingers after the crash.
            if (previousHandler != null && previousHandler !== Thread.currentThread().uncaughtExceptionHandler) {
                previousHandler.uncaughtException(thread, throwable)
            } else {
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
    }

    companion object {
        private const val TAG = "GroundhogCrash"
        private const val CRASH_FILE_NAME = "last_crash.txt"

        @Volatile
        private var handlerInstalled = false

        /**
         * Reads the most recent crash trace if any and removes the file in
         * the same step, so the trace is only returned once.
         * Returns `null` when there is no pending crash.
         */
        fun readAndClearLastCrash(context: Context): String? {
            return try {
                val file = File(context.applicationContext.filesDir, CRASH_FILE_NAME)
                // A missing or zero-length file counts as no crash, and an empty leftover is
                // removed.
                if (!file.exists() || file.length() == 0L) {
                    runCatching { file.delete() }
                    return null
                }
                val text = file.readText().trim()
                runCatching { file.delete() }
                // A whitespace-only trace also yields null.
                text.takeIf { it.isNotEmpty() }
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to read previous crash trace", t)
                null
            }
        }
    }
}
