/*
 * Tests model rules without any UI. One test covers which items of a copies set are selected by
 * default. The other covers how the analysis percent handles rounding, counts above the total, and
 * a total of zero. A fixed now and day length make every age exact.
 */
package com.example.model

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ModelRulesTest {

    private val now = 1_700_000_000_000L
    private val day = 86_400_000L

    private fun item(id: Long, time: Long, favorite: Boolean = false) = MediaItem(
        id = id, uri = Uri.EMPTY, displayName = "IMG_$id.jpg", sizeBytes = 100L, dateModifiedSec = 0L,
        dateTakenMs = time, mimeType = "image/jpeg", relativePath = "DCIM/Camera/", bucketName = "Camera",
        mediaType = MediaType.IMAGE, isFavorite = favorite,
    )

    @Test
    fun defaultSelectionSkipsKeepersFavouritesAndRecentItems() {
        val set = MediaSet(
            setKey = "copy_100_h",
            keeper = item(1, now - 30 * day),
            others = listOf(
                item(2, now - 30 * day),
                item(3, now - 30 * day, favorite = true),
                item(4, now - 2 * day),
                item(5, now - 7 * day), // exactly seven days old is no longer recent
            ),
        )
        val copies = MediaGroup("copies", "Copies", "", MediaGroupKind.COPIES, set.allItems, 400L, sets = listOf(set))
        // The keeper (item 1), the favourite (item 3) and the 2-day-old item 4 are skipped. Item 5
        // is exactly seven days old, so it is selected.
        assertEquals(setOf(2L, 5L), copies.defaultSelectedIds(now))
        // The same set filed as lookalikes gets no default selection.
        assertEquals(emptySet<Long>(), copies.copy(kind = MediaGroupKind.LOOKALIKES).defaultSelectedIds(now))
    }

    @Test
    fun percentIsClampedAndZeroWithoutTotal() {
        assertEquals(33, AnalysisProgress(analysedCount = 1, totalCount = 3).percent)
        // 7 of 5 would be 140%, and the value is clamped to 100.
        assertEquals(100, AnalysisProgress(analysedCount = 7, totalCount = 5).percent)
        // A total of zero gives 0 rather than a division.
        assertEquals(0, AnalysisProgress(analysedCount = 5, totalCount = 0).percent)
    }
}
