package com.example.ui

import android.app.Application
import com.example.GroundhogApplication

/**
 * Reads and clears the crash trace recorded by GroundhogApplication.
 */
internal suspend fun readAndClearCrashTrace(model: GroundhogCleanViewModel): String? {
    // The trace is cleared as it is read, so only the first call sees it.
    return GroundhogApplication.readAndClearLastCrash(model.getApplication<Application>())
}
