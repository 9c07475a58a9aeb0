/*
 * Checks FunStatsCalculator.calculate on small hand-built media lists. It covers the storage
 * insight line, the date-based stats (busiest day, top year, streak, oldest photo, missing capture
 * times and the weekday-hour grid) and burst detection. Each item differs only in id, time, date
 * source, type and size. ms turns local date-time text into epoch millis, so the day and hour
 * buckets in the assertions match the text.
 */
package com.example.domain

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.model.CaptureTimeReason
import com.example.model.DateSource
import com.example.model.MediaItem
import com.example.model.MediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(AndroidJUnit4::class)
class FunStatsCalculatorTest {

    /**
     * Uses the system default zone, so the wall-clock times written in the tests are the ones the
     * day, weekday and hour assertions name.
     */
    private fun ms(text: String) = LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun media(
        id: Long,
        time: Long,
        source: DateSource = DateSource.EXIF,
        type: MediaType = MediaType.IMAGE,
        size: Long = 100L,
    ) = MediaItem(
        id = id, uri = Uri.EMPTY, displayName = "IMG_$id.jpg", sizeBytes = size, dateModifiedSec = 0L,
        dateTakenMs = 0L, mimeType = "image/jpeg", relativePath = "DCIM/Camera/", bucketName = "Camera",
        mediaType = type, isFavorite = false, shootingTimestamp = time, dateSource = source,
    )

    /**
     * Passes the list size as the total count, so every item given counts toward the total.
     */
    private fun calc(items: List<MediaItem>) = FunStatsCalculator.calculate(items, items.size)

    @Test
    fun insightLineNamesVideosUnlessPhotosClearlyDominate() {
        val photos = media(1, 0L, size = 900L)
        assertTrue(calc(listOf(photos)).insightLine.startsWith("No videos found"))
        val small = media(2, 0L, type = MediaType.VIDEO, size = 250L)
        // With 900 bytes of photos, a 250-byte video still gives the photo line; a 400-byte video
        // instead makes videos the headline.
        assertTrue(calc(listOf(photos, small)).insightLine.startsWith("Photos take most space"))
        val big = media(3, 0L, type = MediaType.VIDEO, size = 400L)
        assertTrue(calc(listOf(photos, big)).insightLine.startsWith("Your space problem is videos"))
    }

    @Test
    fun dateStatsUseOnlyKnownDatesAndCountWhatIsMissing() {
        val r1 = media(1, ms("2024-01-15T10:00"))
        val r2 = media(2, ms("2024-01-15T11:00"))
        val f1 = media(3, ms("2024-01-16T00:00"), source = DateSource.FILENAME)
        val r3 = media(4, ms("2024-01-21T23:10"))
        val v = media(5, ms("2020-01-01T12:00"), source = DateSource.VIDEO_METADATA, type = MediaType.VIDEO)
        val estimated = (6L..8L).map { media(it, ms("2019-05-01T10:00"), source = DateSource.ESTIMATED) }
        val unknown = media(9, 0L, source = DateSource.UNKNOWN)
        val readError = media(10, 0L, source = DateSource.ESTIMATED).copy(captureTimeReason = CaptureTimeReason.READ_ERROR)
        val stats = calc(listOf(r1, r2, f1, r3, v) + estimated + unknown + readError)

        // r1 and r2 share a day with real capture times; f1 is alone on the next day, and the
        // estimated items don't count.
        assertEquals(listOf(1L, 2L), stats.busiestDayItems.map { it.id })
        // 2024 holds r1, r2, f1 and r3, so the count is 4.
        assertEquals("2024 (4)", stats.topYearLabel)
        // The 2020 video gets a bar, but the estimated 2019 items and the zero-time items do not.
        assertEquals(listOf(2020, 2024), stats.yearBars.map { it.year })
        // The file-name date counts for the streak (Jan 15-16).
        assertEquals("2 days", stats.longestStreakLabel)
        // The streak items come newest first: f1 at midnight, then r2, then r1.
        assertEquals(listOf(3L, 2L, 1L), stats.longestStreakItems.map { it.id })
        // The oldest photo skips the older video and the estimated photos.
        assertEquals(1L, stats.oldestPhoto?.id)
        // These are the three estimated items, the unknown one and the read error, in id order.
        assertEquals(listOf(6L, 7L, 8L, 9L, 10L), stats.unknownOrEstimatedItems.map { it.id })
        // Six items lack a real capture time: f1 with only a file-name date, the three estimates,
        // the unknown item and the read error.
        assertEquals(6, stats.withoutCaptureTimeCount)
        // Every reason is listed in a fixed order, including the ones with a count of zero.
        assertEquals(
            listOf(
                CaptureTimeReason.NO_EXIF_BLOCK to 1, CaptureTimeReason.EXIF_NO_DATE_TAG to 0,
                CaptureTimeReason.FILE_TYPE_NOT_PARSED to 0, CaptureTimeReason.READ_ERROR to 1,
                CaptureTimeReason.FILENAME_DATE_ONLY to 1, CaptureTimeReason.ESTIMATED to 3,
            ),
            stats.captureTimeMissingBreakdown,
        )

        // Heat grid rows start on Monday; only real capture times land in it.
        val grid = stats.weekdayHourGrid
        // Row 0 is Monday, the day of r1 and r2, and column 10 is the hour; r2 at 11:00 sits in
        // the next cell.
        assertEquals(listOf(1L), grid[0][10].items.map { it.id })
        // r3 falls on the Sunday of the following week, so it lands in row 6 at hour 23.
        assertEquals(listOf(4L), grid[6][23].items.map { it.id })
        // Four items have real capture times: r1, r2, r3 and the video v, whose video metadata
        // counts. The file-name date of f1 does not.
        assertEquals(4, grid.sumOf { row -> row.sumOf { it.count } })
    }

    @Test
    fun burstIsPhotosWithinFiveMinutesInclusive() {
        val t = ms("2024-03-01T12:00")
        val items = listOf(
            media(1, t),
            media(2, t + 300_000L),
            media(3, t + 600_001L),
            media(4, t + 1_000L, source = DateSource.VIDEO_METADATA, type = MediaType.VIDEO),
        )
        val stats = calc(items)
        // Item 2 is exactly 300,000 ms after item 1 and is included. Item 3 is 300,001 ms after
        // item 2 and falls out. The video at +1 s is skipped because it is not a photo.
        assertEquals(listOf(1L, 2L), stats.biggestBurstItems.map { it.id })
        assertEquals("2 shots", stats.biggestBurstLabel)
    }
}
