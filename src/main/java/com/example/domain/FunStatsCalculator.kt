/*
 * Builds a statistics summary for a media library from an already deduplicated item list: photo
 * and video counts and byte totals, a sentence about video space, date highlights (busiest day,
 * top year, top month, longest daily streak, biggest five-minute photo burst, oldest photo) and a
 * weekday-by-hour heatmap. Items fall into overlapping pools: those with a known, non-estimated,
 * positive date feed the day, year, month and streak figures, and those flagged with a real
 * capture time feed the burst and heatmap. Items without a real capture time are counted by
 * reason. calculate is the entry point, and the two private helpers only read the lists it passes
 * in.
 */
package com.example.domain

import com.example.model.CaptureTimeReason
import com.example.model.FunStatsData
import com.example.model.HeatCellData
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.YearBarData
import com.example.util.Formatters
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object FunStatsCalculator {

    /**
     * Output order for captureTimeMissingBreakdown; a reason counted below but absent from this
     * list is dropped from the result.
     */
    private val MISSING_REASON_ORDER = listOf(
        CaptureTimeReason.NO_EXIF_BLOCK,
        CaptureTimeReason.EXIF_NO_DATE_TAG,
        CaptureTimeReason.FILE_TYPE_NOT_PARSED,
        CaptureTimeReason.READ_ERROR,
        CaptureTimeReason.FILENAME_DATE_ONLY,
        CaptureTimeReason.ESTIMATED,
    )

    fun calculate(deduplicatedItems: List<MediaItem>, rawTotalCount: Int): FunStatsData {
        val photoItems = deduplicatedItems.filter { it.mediaType == MediaType.IMAGE }
        val videoItems = deduplicatedItems.filter { it.mediaType == MediaType.VIDEO }

        val totalPhotoBytes = photoItems.sumOf { it.sizeBytes }
        val totalVideoBytes = videoItems.sumOf { it.sizeBytes }

        val top10Videos = videoItems.sortedByDescending { it.sizeBytes }.take(10)
        val top10VideoBytes = top10Videos.sumOf { it.sizeBytes }

        // Example: photos 900 MB and videos 600 MB with the ten largest videos at 250 MB gives the
        // photo sentence, since 250 < 900 / 3 = 300; at 350 MB the videos sentence is chosen even
        // though photos are larger overall.
        val videoInsightLine = when {
            videoItems.isEmpty() ->
                "No videos found – all your media space is photos."
            totalVideoBytes < totalPhotoBytes && top10VideoBytes < totalPhotoBytes / 3 ->
                "Photos take most space – the ${top10Videos.size} biggest videos use ${Formatters.formatSizeAuto(top10VideoBytes)}"
            else ->
                "Your space problem is videos – the ${top10Videos.size} biggest use ${Formatters.formatSizeAuto(top10VideoBytes)}"
        }

        // unknownDateItems: files without a real known date (unknown or estimated)
        val unknownDateItems = deduplicatedItems.filter { it.isDateEstimatedOrUnknown() }

        // datedItems: files where we have a real known date
        val datedItems = deduplicatedItems.filter {
            // The positive-timestamp check keeps a known-date item whose millis are still 0 out of
            // the 1970 buckets.
            !it.isDateEstimatedOrUnknown() && it.captureDateMillis > 0L
        }

        // realTimeItems: only files with hasRealCaptureTime=true for timeline/heatmap
        val realTimeItems = deduplicatedItems.filter { it.hasRealCaptureTime }

        // Items that cannot contribute to date/time analysis
        val itemsWithoutRealCaptureTime = deduplicatedItems.filter { !it.hasRealCaptureTime }
        val missingTimeTotalCount = itemsWithoutRealCaptureTime.size

        // An item without a real capture time whose reason still reads REAL_CAPTURE_TIME is
        // counted under NO_EXIF_BLOCK, so it is not lost from the breakdown.
        val missingTimeBreakdownCounts = itemsWithoutRealCaptureTime
            .groupingBy { item ->
                if (item.captureTimeReason == CaptureTimeReason.REAL_CAPTURE_TIME)
                    CaptureTimeReason.NO_EXIF_BLOCK
                else
                    item.captureTimeReason
            }
            .eachCount()
        // Every listed reason is present, with 0 when no item has it, so the list always has the
        // same length and order.
        val missingTimeBreakdown: List<Pair<CaptureTimeReason, Int>> =
            MISSING_REASON_ORDER.map { reason -> reason to (missingTimeBreakdownCounts[reason] ?: 0) }

        // The US-locale patterns produce grouping keys, and the default-locale ones only render
        // labels; all use the default time zone, so days and months are local.
        val dayFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dayDisplayFormatter = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
        val monthFormatter = SimpleDateFormat("yyyy-MM", Locale.US)
        val monthDisplayFormatter = SimpleDateFormat("MMMM yyyy", Locale.getDefault())

        // Busiest day — only from datedItems
        var busiestDayItems: List<MediaItem> = emptyList()
        var busiestDayLabel = "—"
        if (datedItems.isNotEmpty()) {
            val byDay = datedItems.groupBy { dayFormatter.format(Date(it.captureDateMillis)) }
            // On a tie maxByOrNull keeps the first entry, and groupBy keeps encounter order, so
            // the day whose first item comes earliest in the input wins.
            val largest = byDay.entries.maxByOrNull { it.value.size }
            if (largest != null) {
                busiestDayItems = largest.value
                // Any item of the group gives the same calendar day; the first one is used just to
                // render it.
                val sampleMs = largest.value.first().captureDateMillis
                busiestDayLabel = "${dayDisplayFormatter.format(Date(sampleMs))} (${largest.value.size})"
            }
        }

        // Yearly bars — only from datedItems
        val calendar = Calendar.getInstance()
        val yearGroups = datedItems
            .groupBy { item -> calendar.timeInMillis = item.captureDateMillis; calendar.get(Calendar.YEAR) }
        val yearBars = yearGroups.entries
            .sortedBy { it.key }
            .map { (year, items) -> YearBarData(year, items.sortedByDescending { it.captureDateMillis }) }
        val topYear = yearGroups.entries.maxByOrNull { it.value.size }
        val topYearItems = topYear?.value ?: emptyList()
        val topYearLabel = if (topYear != null) "${topYear.key} (${topYear.value.size})" else "—"

        // Month with most photos — only from datedItems
        var topMonthItems: List<MediaItem> = emptyList()
        var topMonthLabel = "—"
        if (datedItems.isNotEmpty()) {
            val byMonth = datedItems.groupBy { monthFormatter.format(Date(it.captureDateMillis)) }
            val largest = byMonth.entries.maxByOrNull { it.value.size }
            if (largest != null) {
                topMonthItems = largest.value
                val sampleMs = largest.value.first().captureDateMillis
                topMonthLabel = "${monthDisplayFormatter.format(Date(sampleMs))} (${largest.value.size})"
            }
        }

        // Streaks count consecutive calendar days that have at least one dated item, and their
        // items are returned newest first.
        val (longestStreakDays, longestStreakItems) = computeLongestStreak(datedItems)
        val longestStreakLabel = if (longestStreakDays > 0) {
            "$longestStreakDays ${if (longestStreakDays == 1) "day" else "days"}"
        } else "—"

        // Biggest burst — only real photos with hasRealCaptureTime
        val biggestBurstItems = computeBiggestBurst(realTimeItems)
        val biggestBurstLabel = when {
            biggestBurstItems.size >= 2 -> "${biggestBurstItems.size} shots"
            biggestBurstItems.size == 1 -> "1 shot"
            else -> "—"
        }

        // Oldest photo
        val oldestPhotoItem = photoItems
            .filter { !it.isDateEstimatedOrUnknown() && it.captureDateMillis > 0L }
            .minByOrNull { it.captureDateMillis }

        // Heatmap uses only realTimeItems; rows start at Monday
        val heatBuckets = Array(7) { Array(24) { mutableListOf<MediaItem>() } }
        for (item in realTimeItems) {
            calendar.timeInMillis = item.captureDateMillis
            val javaDow = calendar.get(Calendar.DAY_OF_WEEK)
            // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday); (d + 5) % 7 maps Monday 2 to row 0 and
            // Sunday 1 to row 6.
            val row = (javaDow + 5) % 7
            val col = calendar.get(Calendar.HOUR_OF_DAY).coerceIn(0, 23)
            heatBuckets[row][col].add(item)
        }
        val heatmapGrid = (0..6).map { row ->
            (0..23).map { col ->
                HeatCellData(row, col, heatBuckets[row][col].sortedByDescending { it.captureDateMillis })
            }
        }

        return FunStatsData(
            totalUniqueCount = deduplicatedItems.size,
            rawTotalCount = rawTotalCount,
            photoCount = photoItems.size,
            photoBytes = totalPhotoBytes,
            videoCount = videoItems.size,
            videoBytes = totalVideoBytes,
            insightLine = videoInsightLine,
            topBiggestVideos = videoItems.sortedByDescending { it.sizeBytes },
            busiestDayLabel = busiestDayLabel,
            busiestDayItems = busiestDayItems,
            topYearLabel = topYearLabel,
            topYearItems = topYearItems,
            topMonthLabel = topMonthLabel,
            topMonthItems = topMonthItems,
            longestStreakLabel = longestStreakLabel,
            longestStreakItems = longestStreakItems,
            biggestBurstLabel = biggestBurstLabel,
            biggestBurstItems = biggestBurstItems,
            oldestPhoto = oldestPhotoItem,
            unknownOrEstimatedItems = unknownDateItems,
            yearBars = yearBars,
            weekdayHourGrid = heatmapGrid,
            withoutCaptureTimeCount = missingTimeTotalCount,
            captureTimeMissingBreakdown = missingTimeBreakdown,
        )
    }

    private fun computeLongestStreak(items: List<MediaItem>): Pair<Int, List<MediaItem>> {
        if (items.isEmpty()) return 0 to emptyList()
        val cal = Calendar.getInstance()
        val dayMap = mutableMapOf<Long, MutableList<MediaItem>>()
        items.forEach { item ->
            cal.timeInMillis = item.captureDateMillis
            // Moving each time to local noon before dividing by a day keeps the whole-day key on
            // the same calendar date across time-zone offsets of up to twelve hours and DST
            // shifts, so adjacent local days give adjacent keys.
            cal.set(Calendar.HOUR_OF_DAY, 12)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val key = cal.timeInMillis / ONE_DAY_MS
            dayMap.getOrPut(key) { mutableListOf() }.add(item)
        }
        val sortedDays = dayMap.keys.sorted()
        var bestStart = 0; var bestLen = 0; var currStart = 0; var currLen = 0
        // A gap of more than one key restarts the run; the strict comparison keeps the earliest of
        // equally long streaks. Example: keys 10, 11, 12, 15, 16 give length 3 starting at index
        // 0.
        sortedDays.forEachIndexed { i, day ->
            if (i == 0 || day != sortedDays[i - 1] + 1L) { currStart = i; currLen = 1 }
            else currLen++
            if (currLen > bestLen) { bestLen = currLen; bestStart = currStart }
        }
        // Collects all items from the winning days and orders them newest first.
        val streakItems = (bestStart until bestStart + bestLen)
            .flatMap { dayMap[sortedDays[it]] ?: emptyList() }
            .sortedByDescending { it.captureDateMillis }
        return bestLen to streakItems
    }

    // Largest set of image items with a real capture time within a sliding time window
    private fun computeBiggestBurst(items: List<MediaItem>): List<MediaItem> {
        // Videos are removed here, so bursts count only images.
        val photos = items
            .filter { it.mediaType == MediaType.IMAGE && it.hasRealCaptureTime }
            .sortedBy { it.captureDateMillis }
        if (photos.isEmpty()) return emptyList()
        var left = 0; var bestLeft = 0; var bestRight = 0
        // Two pointers over the time-sorted photos: left advances until the window spans at most
        // five minutes, and the strict comparison keeps the earliest largest window. Example:
        // shots at 0, 2, 4 and 7 minutes give indices 0 to 2, because the later window 2 to 7 is
        // not larger.
        for (right in photos.indices) {
            while (photos[right].captureDateMillis - photos[left].captureDateMillis > BURST_WINDOW_MS) left++
            if (right - left > bestRight - bestLeft) { bestLeft = left; bestRight = right }
        }
        // Any non-empty input yields at least one shot; the result is a subList view of the sorted
        // copy.
        return photos.subList(bestLeft, bestRight + 1)
    }

    private const val ONE_DAY_MS = 86_400_000L
    /**
     * Five minutes, 300,000 ms, measured from the first to the last shot of a burst.
     */
    private const val BURST_WINDOW_MS = 5L * 60 * 1000
}
