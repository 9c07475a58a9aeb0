package com.example.ui

import android.util.Log

/**
 * Error handler for the demoMediaFlow collection catch.
 * Logs a warning and swallows the error — does not re-throw.
 */
internal fun handleDemoMediaFlowError(t: Throwable) {
    // Only logged, never rethrown, so the failure does not reach the caller.
    Log.w("GroundhogViewModel", "demoMediaFlow collection error", t)
}
