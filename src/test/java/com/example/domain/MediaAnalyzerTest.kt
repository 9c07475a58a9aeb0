/*
 * Tests MediaAnalyzer.buildGroups with "now" fixed at t0. It covers exact copies, lookalikes,
 * blurry and too-dark photos, screenshots filtered by age, the video and source-folder groups,
 * group ranking, reclaimable bytes and the cleanup donut segments. photo builds a camera image
 * with a default size and time; shot adds a dHash and a sharpness score for the lookalike cases.
 * Copies are resolved first, and only the kept copy goes on to lookalike matching;
 * deduplicatedItems leaves out the non-kept members of both. Saved keeper choices are passed as a
 * map from set key to media id.
 */
package com.example.domain

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.model.DateSource
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.ScreenshotAgeFilter
import com.example.model.SourceFolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MediaAnalyzerTest {

    /**
     * A fixed "now" makes the screenshot ages exact: t0 minus 31 days is 31 days old.
     */
    private val t0 = 1_700_000_000_000L
    private val minute = 60_000L
    private val day = 86_400_000L

    private fun photo(
        id: Long,
        size: Long = 1_000L,
        time: Long = t0,
        source: DateSource = DateSource.EXIF,
        folder: SourceFolder = SourceFolder.CAMERA,
        type: MediaType = MediaType.IMAGE,
        name: String = "IMG_$id.jpg",
    ) = MediaItem(
        id = id, uri = Uri.EMPTY, displayName = name, sizeBytes = size, dateModifiedSec = 0L, dateTakenMs = 0L,
        mimeType = "image/jpeg", relativePath = "DCIM/Camera/", bucketName = "Camera", mediaType = type,
        isFavorite = false, sourceFolder = folder, shootingTimestamp = time, dateSource = source,
    )

    /**
     * Every shot has hasDhash set and an EXIF date unless told otherwise, so it qualifies for
     * lookalike matching.
     */
    private fun shot(id: Long, hash: Long, time: Long, sharp: Double = 10.0, source: DateSource = DateSource.EXIF) =
        photo(id, time = time, source = source).copy(dhash = hash, hasDhash = true, sharpnessScore = sharp)

    private fun build(
        items: List<MediaItem>,
        keepers: Map<String, Long> = emptyMap(),
        filter: ScreenshotAgeFilter = ScreenshotAgeFilter.ALL,
    ) = MediaAnalyzer.buildGroups(items, keepers, filter, nowMillis = t0)

    /**
     * Returns null when buildGroups produced no group with that id.
     */
    private fun MediaAnalyzer.AnalysisOutput.group(id: String) = allGroupsSorted.firstOrNull { it.id == id }

    @Test
    fun copiesNeedSameHashAndSizeAndKeepTheEarliest() {
        val items = listOf(
            photo(1, time = t0 + 5_000).copy(sha256 = "h"),
            photo(2, time = t0 + 1_000).copy(sha256 = "h"),
            photo(3, time = t0 + 1_000).copy(sha256 = "h"),
            photo(4, size = 2_000L).copy(sha256 = "h"),
            photo(5).copy(sha256 = null),
        )
        val out = build(items)
        // Items 1, 2 and 3 share the hash and the 1,000-byte size. Item 4 has a different size and
        // item 5 has no hash, so there is one set.
        val set = out.group("copies")!!.sets.single()
        // Earliest first, the lower id breaks the tie; the other size is not a copy.
        assertEquals(2L, set.keeper.id)
        assertEquals(listOf(3L, 1L), set.others.map { it.id })
        // Two non-kept copies of 1,000 bytes each give 2,000 reclaimable bytes.
        assertEquals(2_000L, out.group("copies")!!.reclaimableBytes)
        assertEquals(2_000L, out.totalPotentialFreeBytes)
        // Copies 1 and 3 are dropped; keeper 2 stays, and so do items 4 and 5, which are not
        // copies.
        assertEquals(listOf(2L, 4L, 5L), out.deduplicatedItems.map { it.id })

        // A saved keeper wins under the size+hash key; one that left the set is ignored.
        assertEquals(1L, build(items, mapOf("copy_1000_h" to 1L)).group("copies")!!.sets.single().keeper.id)
        // Id 99 is not in the set, so the earliest-first rule picks the keeper again.
        assertEquals(2L, build(items, mapOf("copy_1000_h" to 99L)).group("copies")!!.sets.single().keeper.id)
    }

    @Test
    fun onlyTheKeptCopyReachesLookalikeMatching() {
        val items = listOf(
            shot(1, 0L, t0).copy(sha256 = "h"),
            shot(2, 0L, t0 + minute).copy(sha256 = "h"),
            shot(3, 0L, t0 + 2 * minute),
        )
        val set = build(items).group("lookalikes")!!.sets.single()
        // Item 2 is an exact copy of item 1 and is removed before lookalike matching, so the set
        // is 1 and 3 instead of all three.
        assertEquals(setOf(1L, 3L), set.allItems.map { it.id }.toSet())
    }

    @Test
    fun lookalikesNeedCloseHashCloseTimeAndRealCaptureTime() {
        val later = t0 + 120 * minute
        val items = listOf(
            shot(1, 0L, t0, sharp = 10.0),
            shot(2, 0x3FL, t0 + minute, sharp = 50.0), // 6 bits from 1
            shot(3, 0x7F00L, t0 + 2 * minute), // 7 bits from 1
            shot(4, 0L, t0 + 20 * minute), // same hash, too late
            shot(5, 0L, t0, source = DateSource.ESTIMATED), // no real capture time
            // A chain of shots 8 minutes apart joins into one set spanning 16 minutes.
            shot(6, 0L, later),
            shot(7, 0L, later + 8 * minute),
            shot(8, 0L, later + 16 * minute),
        )
        val out = build(items)
        val sets = out.group("lookalikes")!!.sets.map { s -> s.allItems.map { it.id }.toSet() }.toSet()
        // Item 4 is 19 minutes from its nearest close-hash shot and stays out, while the 8-minute
        // steps chain 6, 7 and 8. The estimated item 5 is left out despite an identical hash and
        // time.
        assertEquals(setOf(setOf(1L, 2L), setOf(6L, 7L, 8L)), sets)
        // The sharper photo is kept; lookalike others drop out of the deduplicated list.
        assertEquals(2L, out.group("lookalikes")!!.sets.first { it.others.size == 1 }.keeper.id)
        // Lookalike others 1, 7 and 8 are dropped; chain keeper 6 stays, along with the unmatched
        // 3, 4 and 5.
        assertEquals(listOf(2L, 3L, 4L, 5L, 6L), out.deduplicatedItems.map { it.id })
    }

    @Test
    fun lookalikeKeeperIsLargerOnTieOrTheSavedChoice() {
        val items = listOf(
            shot(1, 0L, t0, sharp = 5.0).copy(pixelWidth = 100, pixelHeight = 100),
            shot(2, 0L, t0 + minute, sharp = 5.0).copy(pixelWidth = 200, pixelHeight = 100),
        )
        // Sharpness ties at 5.0, so the larger image wins: 200 × 100 pixels against 100 × 100.
        assertEquals(2L, build(items).group("lookalikes")!!.sets.single().keeper.id)
        // The set key joins the member ids, 1 and 2.
        assertEquals(1L, build(items, mapOf("lookalike_1_2" to 1L)).group("lookalikes")!!.sets.single().keeper.id)
    }

    @Test
    fun blurryFlagsOnlyTheSoftestOutliers() {
        val sharp = (10L..17L).map { photo(it).copy(sharpnessScore = 100.0) }
        val items = sharp + listOf(
            photo(1).copy(sharpnessScore = 1.0),
            photo(2).copy(sharpnessScore = 1.0), // ties with the cutoff count too
            photo(3, folder = SourceFolder.SCREENSHOTS).copy(sharpnessScore = 0.5),
            photo(4, type = MediaType.VIDEO).copy(sharpnessScore = 0.1),
        )
        // Nine photo scores (eight of 100 and two of 1.0) have a median of 100, so the cutoff is
        // 20. The screenshot at 0.5 and the video at 0.1 are lower but are not counted as photos
        // here.
        assertEquals(listOf(1L, 2L), build(items).group("blurry")!!.items.map { it.id })
        // The lowest score is not below a fifth of the median, so nothing is flagged.
        val soft = sharp + photo(1).copy(sharpnessScore = 30.0)
        // With eight scores of 100 plus 30, the median is 100 and a fifth of it is 20, so 30 is
        // not flagged and no group is produced.
        assertNull(build(soft).group("blurry"))
    }

    @Test
    fun tooDarkIsBelowThresholdDarkestFirst() {
        val items = listOf(
            photo(1).copy(meanLuma = 30.0),
            photo(2).copy(meanLuma = 10.0),
            photo(3).copy(meanLuma = 35.0),
            photo(4).copy(meanLuma = null),
            photo(5, type = MediaType.VIDEO).copy(meanLuma = 5.0),
            photo(6, name = "VID_6.THM").copy(meanLuma = 5.0),
        )
        // 30 is flagged and 35 is not, so the threshold lies between them. Null luma is skipped.
        // The video and the VID_6.THM file are excluded despite a luma of 5.
        assertEquals(listOf(2L, 1L), build(items).group("too_dark")!!.items.map { it.id })
    }

    @Test
    fun screenshotAgeFilterKeepsOnlyOlderOnes() {
        val items = listOf(
            photo(1, time = t0 - 31 * day, folder = SourceFolder.SCREENSHOTS),
            photo(2, time = t0 - 29 * day, folder = SourceFolder.SCREENSHOTS),
            photo(3, time = 0L, folder = SourceFolder.SCREENSHOTS), // unknown age is never old
        )
        val month = build(items, filter = ScreenshotAgeFilter.ONE_MONTH)
        // Only the 31-day-old screenshot passes the one-month filter; the 29-day one is too young
        // and the zero-time one has no known age.
        assertEquals(listOf(1L), month.group("screenshots")!!.items.map { it.id })
        // allScreenshotsCount still counts all three, even though only one item is shown.
        assertEquals(3, month.group("screenshots")!!.allScreenshotsCount)
        // With the ALL filter, every screenshot is an item.
        assertEquals(3, build(items).group("screenshots")!!.itemCount)

        // All too young: the group stays, empty, and adds no donut segment.
        val young = build(listOf(items[1]), filter = ScreenshotAgeFilter.ONE_MONTH)
        assertEquals(0, young.group("screenshots")!!.itemCount)
        assertEquals(emptyList<String>(), young.cleanupDonutSegments.map { it.groupId })
    }

    @Test
    fun videosAndFoldersAreGroupedAndRankedBySize() {
        val items = listOf(
            photo(1, size = 10L, type = MediaType.VIDEO),
            photo(2, size = 300L, type = MediaType.VIDEO, folder = SourceFolder.DOWNLOADS),
            photo(3, size = 50L, folder = SourceFolder.WHATSAPP),
            photo(4, size = 500L, folder = SourceFolder.WHATSAPP, time = t0 + 1),
            photo(5, size = 5L, folder = SourceFolder.SCREENSHOTS),
        )
        val out = build(items)
        // Largest first: 300 bytes, then 10.
        assertEquals(listOf(2L, 1L), out.group("videos")!!.items.map { it.id })
        val whatsapp = out.group("source_whatsapp")!!
        assertEquals(SourceFolder.WHATSAPP, whatsapp.sourceFolder)
        assertEquals(listOf(4L, 3L), whatsapp.items.map { it.id })
        // The single screenshot lands in the screenshots group, and no source-folder group is
        // built for it.
        assertNull(out.group("source_screenshots"))
        assertEquals(
            listOf("source_whatsapp", "videos", "source_downloads", "source_camera", "screenshots"),
            out.allGroupsSorted.map { it.id },
        )
    }

    @Test
    fun freeSpaceCountsEachCleanableItemOnceAndNoVideos() {
        val sharp = (10L..13L).map { photo(it, size = 1L).copy(sharpnessScore = 100.0) }
        val items = sharp + listOf(
            photo(1, size = 700L).copy(sharpnessScore = 1.0, meanLuma = 5.0), // blurry and dark
            photo(2, size = 9_000L, type = MediaType.VIDEO),
        )
        val out = build(items)
        // Item 1 is both blurry (1.0 against a cutoff of 20, a fifth of the median 100) and dark
        // (luma 5), so it adds two segments.
        assertEquals(listOf("blurry", "too_dark"), out.cleanupDonutSegments.map { it.groupId })
        // Item 1's 700 bytes are counted once, not once per group, and the 9,000-byte video adds
        // nothing.
        assertEquals(700L, out.totalPotentialFreeBytes)
    }
}
