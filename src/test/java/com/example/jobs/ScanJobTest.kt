/*
 * Runs a scan over the library set up by scanCopiesLibrary. It checks that all three photos are
 * analysed and that one copies group holds two of them. It then checks that the group's card, once
 * scrolled into view, shows the group's title.
 */
package com.example.jobs

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.model.MediaGroupKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScanJobTest : JobTest() {
    /** J4: with access the scan starts by itself and finds the copies among the photos. */
    @Test
    fun scanFindsCopies() {
        scanCopiesLibrary()
        assertEquals(3, state.progress.analysedCount)
        val copies = state.groups.single { it.kind == MediaGroupKind.COPIES }
        assertEquals(2, copies.items.size)
        assertTrue(state.allItems.all { it.isFullyAnalysed })
        // The card may lie outside the visible part of the list, so the list is scrolled to it
        // first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("group_card_${copies.id}"))
        compose.onNodeWithTag("group_card_${copies.id}").assert(hasText(copies.title, substring = true))
    }
}
