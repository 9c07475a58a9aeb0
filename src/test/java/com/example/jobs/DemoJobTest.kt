/*
 * Drives the demo-photo tools from Settings end to end. createDemoSet grants access, launches the
 * app, starts the default preset and waits until generation has ended with a status message and as
 * many demo items as it reports created. The tests then start a second run and stop it, analyse
 * the demo photos, or remove them through the system dialog. They check the UI text and the media
 * store's row count.
 */
package com.example.jobs

import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.model.MediaGroupKind.BLURRY
import com.example.model.MediaGroupKind.COPIES
import com.example.model.MediaGroupKind.LOOKALIKES
import com.example.model.MediaGroupKind.SCREENSHOTS
import com.example.model.MediaGroupKind.TOO_DARK
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DemoJobTest : JobTest() {
    /** J15: a run writes its photos into the store and Room; a second run, showing progress, stops when told to. */
    @Test
    fun createAndStopDemoPhotos() {
        // The first run has finished, so its count must match the rows the media store now holds.
        val created = createDemoSet()
        assertTrue(created > 0)
        assertEquals(created, photosInStore())
        compose.onNodeWithText("Created", substring = true).assertExists()
        compose.onNodeWithText("Create demo photos").performScrollTo().performClick()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertExists()
        // Pressed while the second run shows its progress bar, so it stops partway.
        compose.onNodeWithText("Stop").performScrollTo().performClick()
        awaitUntil { !state.demoState.isGenerating }
        compose.onNodeWithText("Cancelled demo generation", substring = true).assertExists()
        assertTrue(state.demoState.createdCount < created)
        // The demo list then holds both runs: the full first set plus what the stopped run made.
        awaitUntil { state.demoItems.size == created + state.demoState.createdCount }
    }

    /** J16: "Analyse now" scans the demo photos and finds their groups. */
    @Test
    fun analyseDemoFolder() {
        val created = createDemoSet()
        compose.onNodeWithText("Analyse now").performScrollTo().performClick()
        // Analysing the whole set can take long, hence 120 s; done means every created item
        // analysed and no run active.
        awaitUntil(120_000) { state.progress.analysedCount == created && !state.progress.isRunning }
        val kinds = state.groups.map { it.kind }
        // The kinds go into the message so a failure shows which groups were found.
        assertTrue(kinds.toString(), kinds.containsAll(listOf(COPIES, LOOKALIKES, BLURRY, TOO_DARK, SCREENSHOTS)))
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("group_card_copies"))
    }

    /** J17: removing the demo files, confirmed in the system dialog, empties the store and Room. */
    @Test
    fun removeDemoFiles() {
        val created = createDemoSet()
        compose.onNodeWithText("Remove demo photos").performScrollTo().performClick()
        confirmDialog()
        awaitUntil { state.demoItems.isEmpty() && state.demoState.statusMessage == "Removed $created demo items" }
        compose.onNodeWithText("Removed $created demo items").assertExists()
        assertEquals(0, photosInStore())
        // Besides the store rows, no file may remain anywhere under the app's sdcard directory.
        assertTrue(app.getDir("sdcard", 0).walk().none { it.isFile })
    }

    /** Opens Settings and creates the demo photos of the default preset; returns how many were made. */
    private fun createDemoSet(): Int {
        grant()
        launch()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Create demo photos").performScrollTo().performClick()
        awaitUntil(120_000) {
            // Waiting for the status message as well keeps this from returning before generation
            // reports its end.
            state.demoState.let { !it.isGenerating && it.statusMessage != null && state.demoItems.size == it.createdCount }
        }
        return state.demoState.createdCount
    }

    /**
     * Counts all rows the resolver returns for external images.
     */
    private fun photosInStore() =
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count }

    private fun awaitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        // Each poll advances the main looper by 50 ms before checking, so delayed work queued
        // there can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }
}
