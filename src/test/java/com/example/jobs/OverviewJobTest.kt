/*
 * Runs on a scanned library of three photos, one an exact copy of another, and keeps its single
 * COPIES group for the checks. One test opens reviews from the cleanup donut and from a group
 * card. The other registers RefusingMediaStore under the media store authority once a review is
 * open, so the trash request fails. Its message must then reach both the view model state and the
 * overview.
 */
package com.example.jobs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.model.MediaGroup
import com.example.model.MediaGroupKind
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class OverviewJobTest : JobTest() {
    private lateinit var copies: MediaGroup

    @Before
    fun library() {
        scanCopiesLibrary()
        // single fails unless the scan produced exactly one COPIES group.
        copies = state.groups.single { it.kind == MediaGroupKind.COPIES }
    }

    /** J6: the storage ring and the cleanup donut are shown; a segment and a group card open their review. */
    @Test
    fun donutAndCardsOpenReviews() {
        // All three photos, the copy included, count in the storage summary.
        assertEquals(3, state.storageSummary!!.photoCount)
        compose.onNodeWithTag("storage_breakdown_donut").assertExists()
        // The first segment starts at the top of the ring.
        val first = state.donutSegments.first()
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("cleanup_donut_chart"))
        // A tap at half the width and 5% of the height lands on the ring's top, where the first
        // segment begins.
        compose.onNodeWithTag("cleanup_donut_chart").performTouchInput { click(percentOffset(0.5f, 0.05f)) }
        compose.onNodeWithTag("review_back_button").assertExists()
        // The review shown must be that segment's group, looked up by its id.
        compose.onNodeWithText(state.groups.single { it.id == first.groupId }.title).assertExists()
        compose.onNodeWithTag("review_back_button").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("group_card_${copies.id}"))
        compose.onNodeWithTag("group_card_${copies.id}").performClick()
        compose.onNodeWithText(copies.title).assertExists()
        // Some element of the review carries the first item's display name as its content
        // description.
        compose.onNodeWithContentDescription(copies.items.first().displayName).assertExists()
    }

    /** J11: a trash request the media store refuses ends in an error message, shown on the overview. */
    @Test
    fun failedTrashRequestShowsError() {
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("group_card_${copies.id}"))
        compose.onNodeWithTag("group_card_${copies.id}").performClick()
        // Registered only after the scan and the review are done, so what they read came from the
        // store set up earlier.
        Robolectric.buildContentProvider(RefusingMediaStore::class.java).create(MediaStore.AUTHORITY)
        // Selects the first entry in others of the first set before the trash button is pressed.
        compose.onNodeWithContentDescription(copies.sets.first().others.first().displayName).performClick()
        compose.onNodeWithTag("move_to_trash_button").performClick()
        assertEquals(REFUSED, state.errorMessage)
        compose.onNodeWithTag("review_back_button").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(REFUSED))
        compose.onNodeWithText(REFUSED).assertIsDisplayed()
        // The refusal leaves all three items in place.
        assertEquals(3, state.allItems.size)
    }

    /** A media store that refuses every request. */
    class RefusingMediaStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every call throws SecurityException with REFUSED, the text the test expects in
         * state.errorMessage.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle = throw SecurityException(REFUSED)
        /**
         * Queries return no cursor and writes change no rows.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private companion object {
        const val REFUSED = "Trash request refused"
    }
}
