package com.example.jobs

import android.os.Looper
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScanControlJobTest : JobTest() {
    @Before
    fun library() {
        grant()
        // 30 photos make 5 batches of 6.
        repeat(30) { photo("IMG_$it.jpg", seed = it, w = 64, h = 48) }
        launch()
        // The clock stands still, so the run holds at its short wait after the first batch.
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); state.allItems.count { it.isFullyAnalysed } == 6 }
    }

    /** J5: Pause holds the analysis, Resume runs it to the end. */
    @Test
    fun pauseAndResume() {
        compose.onNodeWithTag("pause_resume_button").performClick()
        compose.onNodeWithText("Paused · Analysed 6 of 30 (20%)").assertExists()
        letTimePass()
        assertEquals(6, state.progress.analysedCount)
        assertTrue(state.progress.isRunning && state.progress.isPaused)
        compose.onNodeWithText("Resume").performClick()
        awaitUntil { state.progress.isUpToDate }
        assertEquals(30, state.allItems.count { it.isFullyAnalysed })
    }

    /** J5: "Stop & show results" ends the run early; "Continue analysing" finishes it. */
    @Test
    fun stopShowsResults() {
        compose.onNodeWithTag("stop_scan_button").performClick()
        letTimePass()
        assertTrue(state.progress.isStoppedEarly && !state.progress.isRunning)
        compose.onNodeWithText("Analysed 6 of 30 (20%)").assertExists()
        compose.onNodeWithTag("continue_analysing_button").assertExists()
        compose.onNodeWithTag("pause_resume_button").assertDoesNotExist()
        compose.onNodeWithTag("continue_analysing_button").performClick()
        awaitUntil { state.progress.isUpToDate }
        assertEquals(30, state.allItems.count { it.isFullyAnalysed })
    }

    /** J5: "Continue analysing" pressed while the stopped run still winds down starts a new run. */
    @Test
    fun continueWhileStopping() {
        // Both taps land before the stopped run's last step, as a quick user's would.
        model.stopAndShowResults()
        model.startOrResumeAnalysis()
        awaitUntil { state.progress.isUpToDate }
        assertEquals(30, state.allItems.count { it.isFullyAnalysed })
    }

    /** Five seconds go by, in 50 ms steps. */
    private fun letTimePass() = repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.waitForIdle()
    }

    /** Moves the clock in 50 ms steps until [done] holds. */
    private fun awaitUntil(done: () -> Boolean) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }
}
