/*
 * Builds three photos whose names carry their capture dates, two of them on the same day. After
 * the scan it opens the fun stats and checks the photo count and the busiest day. Tapping that
 * stat must open a review that holds only that day's photos, with a back button and the stat's
 * name as its heading.
 */
package com.example.jobs

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StatsJobTest : JobTest() {
    /** J12: the fun stats count the library; a stat opens its own items as a review. */
    @Test
    fun statOpensItsItemsAsReview() {
        grant()
        // The dates come from the file names.
        photo("IMG_20230105_101010.jpg", seed = 1)
        photo("IMG_20230105_121212.jpg", seed = 2)
        photo("IMG_20210301_080000.jpg", seed = 3)
        launch()
        awaitScan()
        compose.onNodeWithTag("fun_stats_button").performClick()
        // All three photos are counted.
        compose.onNodeWithText("Photos: 3").assertExists()
        compose.onNodeWithTag("stats_list").performScrollToNode(hasText("Busiest day"))
        // Two of the three names carry 2023-01-05, so that day is the busiest, with a count of 2.
        compose.onNodeWithText("Jan 5, 2023 (2)").assertExists()
        compose.onNodeWithText("Busiest day").performClick()
        // The custom review group holds only the two photos from that day.
        assertEquals(
            setOf("IMG_20230105_101010.jpg", "IMG_20230105_121212.jpg"),
            state.customReviewGroup!!.items.map { it.displayName }.toSet()
        )
        compose.onNodeWithTag("review_back_button").assertExists()
        compose.onNodeWithText("Busiest day").assertExists()
        compose.onNodeWithContentDescription("IMG_20230105_121212.jpg").assertExists()
        // The 2021 photo is not shown in the review.
        compose.onNodeWithContentDescription("IMG_20210301_080000.jpg").assertDoesNotExist()
    }
}
