/*
 * Checks the review screen against a small library of byte-identical photo pairs built with pair
 * and photo. Each test runs start, opens a group card with openReview, and then taps buttons,
 * tiles or chips. It checks the result in the UI state, in the repository and on screen. The tap
 * and awaitUntil helpers poll while moving the main looper forward in 50 ms steps, so delayed work
 * gets to run. Each check waits until both the state and the saved selection agree.
 */
package com.example.jobs

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.R
import com.example.model.ScreenshotAgeFilter
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ReviewJobTest : JobTest() {
    /** J7: copies come preselected, and every selection button and tile ends up in Room. */
    @Test
    fun reviewSelections() {
        // Two pairs, each made of a 40-day-old original and its 30-day-old copy, so both copies
        // are old enough to be preselected.
        pair("A", 1)
        pair("B", 2)
        photo("B (2).jpg", bytes = sourceFile("B.jpg")) // recent: neither preselected nor safe
        start()
        // Only the two "(1)" copies are expected. The 2-day-old "B (2).jpg" is left out of every
        // selection this test expects.
        val copyIds = setOf(id("A (1).jpg"), id("B (1).jpg"))
        // The preselection is already saved in the repository right after the scan, before any
        // tap.
        assertEquals(copyIds, saved())
        openReview("copies")
        val set = state.groups.single { it.id == "copies" }.sets[0]
        // Before any tap, this set's first non-keeper tile is expected to show as selected.
        compose.onNodeWithContentDescription(set.others[0].displayName).performScrollTo().assertIsSelected()
        // The steps run in order, and each one starts from the selection the step before left
        // behind. "Select none" empties it, and tapping the keeper tile then holds only that
        // keeper.
        tap(compose.onNodeWithText("Select none"), emptySet())
        tap(compose.onNodeWithContentDescription(set.keeper.displayName), setOf(set.keeper.id))
        // The first "Keep best, select rest" button replaces the selection with just this set's
        // non-keepers, which drops the keeper picked by the previous tap.
        tap(compose.onAllNodesWithText("Keep best, select rest")[0], set.others.map { it.id }.toSet())
        // This button yields only the two "(1)" copies, the same as "Select all" at the end.
        tap(compose.onNodeWithText("Keep originals, select copies"), copyIds)
        tap(compose.onNodeWithText("Select none"), emptySet())
        tap(compose.onNodeWithText("Select all"), copyIds)
    }

    /** J8: "Make best" on the copy makes it the set's keeper, in Room and on screen. */
    @Test
    fun makeBest() {
        pair("A", 1)
        start()
        val copy = id("A (1).jpg")
        openReview("copies")
        // With one pair there is one set, so the single "Make best" button belongs to its copy.
        compose.onNodeWithText("Make best").performScrollTo().performClick()
        awaitUntil { state.groups.single { it.id == "copies" }.sets.single().keeper.id == copy }
        val setKey = state.groups.single { it.id == "copies" }.sets.single().setKey
        // The keeper choice is stored as exactly one entry, keyed by the set's key.
        assertEquals(mapOf(setKey to copy), runBlocking { model.repository.getKeeperChoices() })
        val best = compose.onNodeWithText("Best").getBoundsInRoot()
        val tile = compose.onNodeWithContentDescription("A (1).jpg").getBoundsInRoot()
        // The "Best" label must be centred over the copy's tile within 1 px. For example, a tile
        // from 100 to 300 has its centre at 200, so the label's centre must fall between 199 and
        // 201.
        assertEquals((tile.left + tile.right).value / 2, (best.left + best.right).value / 2, 1f)
    }

    /** J9: a wider age chip brings the younger screenshot into the group. */
    @Test
    fun screenshotAgeFilter() {
        // Ages of 400, 60 and 2 days. Each seed differs, so the three screenshots do not come out
        // as copies of each other.
        for ((name, days) in listOf("old" to 400, "mid" to 60, "new" to 2)) {
            photo("Screenshot_$name.png", seed = days, path = "Pictures/Screenshots/", modifiedMs = daysAgo(days))
        }
        start()
        fun shown() = state.groups.single { it.id == "screenshots" }.items.map { it.displayName }.toSet()
        // Under the starting age filter only the 400-day-old screenshot is shown.
        assertEquals(setOf("Screenshot_old.png"), shown())
        openReview("screenshots")
        compose.onNodeWithTag("age_filter_ONE_MONTH").performClick()
        // After the one-month chip, the 60-day-old screenshot joins the group. The 2-day-old one
        // stays out.
        awaitUntil { shown().size == 2 }
        assertEquals(ScreenshotAgeFilter.ONE_MONTH, state.screenshotAgeFilter)
        assertEquals(setOf("Screenshot_old.png", "Screenshot_mid.png"), shown())
        compose.onNodeWithContentDescription("Screenshot_mid.png").assertExists()
    }

    /** J10: the preselected copy goes to the Trash; the best one warns while selected. */
    @Test
    fun moveToTrash() {
        // copyUri is the 30-day-old "A (1).jpg", the copy that gets preselected.
        val copyUri = pair("A", 1)
        photo("A (2).jpg", bytes = sourceFile("A.jpg")) // recent: not preselected, keeps the set alive
        start()
        openReview("copies")
        val warning = app.getString(R.string.trashing_best_warning)
        val best = compose.onNodeWithContentDescription("A.jpg").performScrollTo()
        // The first tap adds the keeper to the selection, which brings up the warning. The second
        // tap takes it out again.
        best.performClick()
        compose.onNodeWithText(warning).assertExists()
        best.performClick()
        compose.onNodeWithText(warning).assertDoesNotExist()
        compose.onNodeWithText("Move to Trash").performClick()
        // Answers the system's trash confirmation, which the move waits for.
        confirmDialog()
        awaitUntil { state.lastFreedMessage != null }
        compose.onNodeWithText("Freed", substring = true).assertExists()
        // After the move, the copy's uri returns no rows from the media store.
        assertEquals(0, app.contentResolver.query(copyUri, null, null, null, null)!!.use { it.count })
        assertTrue(state.allItems.none { it.displayName == "A (1).jpg" })
        compose.onNodeWithTag("dismiss_freed_banner").performClick()
        compose.onNodeWithText("Freed", substring = true).assertDoesNotExist()
    }

    /** Stores "$name.jpg" (40 days old) and its byte-identical copy "$name (1).jpg" (30 days old); returns the copy. */
    private fun pair(name: String, seed: Int): Uri {
        photo("$name.jpg", seed = seed, modifiedMs = daysAgo(40))
        return photo("$name (1).jpg", bytes = sourceFile("$name.jpg"), modifiedMs = daysAgo(30))
    }

    /**
     * Access is granted before launch, so the scan can start by itself. awaitScan then holds the
     * test until the scan is done.
     */
    private fun start() {
        grant()
        launch()
        awaitScan()
    }

    /**
     * The multiplication is done in Long. 400 days is 34,560,000,000 ms, which is larger than the
     * Int maximum of 2,147,483,647.
     */
    private fun daysAgo(days: Int) = System.currentTimeMillis() - days * 86_400_000L

    /**
     * single throws if no item, or more than one item, has this name.
     */
    private fun id(name: String) = state.allItems.single { it.displayName == name }.id

    /**
     * orEmpty makes a missing "copies" entry an empty set, so it compares equal to emptySet() in
     * tap.
     */
    private fun saved() = runBlocking { model.repository.getSelectionsMap() }["copies"].orEmpty()

    private fun openReview(groupId: String) {
        // The group card may sit off screen in the scrolling list, so the list is scrolled to it
        // before the card is clicked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("group_card_$groupId"))
        compose.onNodeWithTag("group_card_$groupId").performClick()
        compose.waitForIdle()
    }

    /** Clicks [node] and waits until the copies' selection is [ids] in the state and in Room. */
    private fun tap(node: SemanticsNodeInteraction, ids: Set<Long>) {
        node.performScrollTo().performClick()
        // Both checks are needed, because the on-screen state and the saved selection can be
        // updated at different moments.
        awaitUntil { state.selectedIdsByGroup["copies"].orEmpty() == ids && saved() == ids }
    }

    private fun awaitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Every poll moves the main looper 50 ms forward, so posted and delayed tasks run.
        // waitUntil fails the test after 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }
}
