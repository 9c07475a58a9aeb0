/*
 * Sorts a media library into cleanup groups: exact copies, lookalike sets, blurry photos, dark
 * photos, screenshots filtered by age, videos and one group per source folder. buildGroups is the
 * entry point and runs the detectors in a fixed order, because copy detection must finish first.
 * Its non-keeper copies are kept out of the lookalike candidates, so one file is never collapsed
 * by both stages. Keeper choices map a set key to an item id and override the automatic keeper.
 * The output also holds donut segments, a deduplicated reclaimable total and the library with
 * collapsed items removed.
 */
package com.example.domain

import com.example.model.DonutSegment
import com.example.model.MediaGroup
import com.example.model.MediaGroupKind
import com.example.model.MediaItem
import com.example.model.MediaSet
import com.example.model.MediaType
import com.example.model.ScreenshotAgeFilter
import com.example.model.SourceFolder

import kotlin.math.abs

/**
 * Holds no mutable state, so its functions depend only on their arguments and on the clock through
 * the default nowMillis.
 */
object MediaAnalyzer {

    /**
     * Sets the blur cutoff as an index into the sharpness-sorted photos. With 100 photos, (100 *
     * 0.03).toInt() - 1 = 2, so the third-lowest score becomes the cutoff.
     */
    const val BLUR_BOTTOM_FRACTION = 0.03
    /**
     * This is the second blur test: a score must also be below this fraction of the median. With a
     * median of 50, only scores under 10 qualify.
     */
    const val BLUR_MEDIAN_FRACTION = 0.2
    /**
     * Photos with no meanLuma are read as 255, so they never count as dark.
     */
    const val DARK_LUMA_THRESHOLD = 35.0
    /**
     * The limit is inclusive: two dhashes differing in exactly 6 bits are still lookalikes.
     */
    const val LOOKALIKE_MAX_HAMMING_BITS = 6
    /**
     * 600000 ms is 10 minutes. Photos captured further apart than this are never compared
     * directly.
     */
    const val LOOKALIKE_MAX_TIME_GAP_MS = 600000L

    /**
     * deduplicatedItems keeps the input order of items.
     */
    data class AnalysisOutput(
        val allGroupsSorted: List<MediaGroup>,
        val cleanupDonutSegments: List<DonutSegment>,
        val totalPotentialFreeBytes: Long,
        val deduplicatedItems: List<MediaItem>
    )

    /**
     * keeperChoices is keyed by set key, in the "copy_..." and "lookalike_..." forms built below.
     * nowMillis only affects the screenshot age filter.
     */
    fun buildGroups(
        items: List<MediaItem>,
        keeperChoices: Map<String, Long>,
        screenshotAgeFilter: ScreenshotAgeFilter,
        nowMillis: Long = System.currentTimeMillis()
    ): AnalysisOutput {
        // 1. Exact Duplicates
        // We use the SHA-256 hash and file size to confirm byte-for-byte matches.
        val copySets = detectExactCopySets(items, keeperChoices)
        val copyItems = copySets.flatMap { it.allItems }
        val copyReclaimable = copySets.sumOf { it.reclaimableBytes }
        /**
         * These ids are excluded from lookalike candidates and from deduplicatedItems, so only
         * each copy set's keeper can join a lookalike set.
         */
        val copyDuplicateIdsToCollapse = copySets.flatMap { it.others }.map { it.id }.toSet()
        
        /**
         * totalBytes is forced to at least 1 while reclaimableBytes keeps the computed sum.
         */
        val copiesGroup = if (copySets.isNotEmpty()) {
            // Counts only non-keepers: one set of three identical files gives "2 exact copies".
            val extraCount = copySets.sumOf { it.others.size }
            MediaGroup(
                id = "copies",
                title = "Copies",
                subtitle = "$extraCount exact ${if (extraCount == 1) "copy" else "copies"}",
                kind = MediaGroupKind.COPIES,
                items = copyItems,
                totalBytes = copyReclaimable.coerceAtLeast(1),
                reclaimableBytes = copyReclaimable,
                sets = copySets
            )
        } else null

        // 2. Lookalikes (Visual similarity & burst)
        // Uses capture-time windows and difference hash (Hamming distance <= 6).
        val lookalikeCandidates = items.filter {
            // Matches detectLookalikeSets' own eligibility checks, plus the exclusion of collapsed
            // copies.
            it.isPhotoForVisualAnalysis && 
            it.id !in copyDuplicateIdsToCollapse && 
            it.hasDhash && 
            it.dhash != null && 
            it.hasRealCaptureTime && 
            it.captureDateMillis > 0L
        }
        val lookalikeSets = detectLookalikeSets(lookalikeCandidates, keeperChoices)
        val lookalikeItems = lookalikeSets.flatMap { it.allItems }
        val lookalikeReclaimable = lookalikeSets.sumOf { it.reclaimableBytes }
        /**
         * Used only to build deduplicatedItems.
         */
        val lookalikeSecondaryIdsToCollapse = lookalikeSets.flatMap { it.others }.map { it.id }.toSet()
        
        /**
         * The subtitle counts sets, not items.
         */
        val lookalikesGroup = if (lookalikeSets.isNotEmpty()) {
            MediaGroup(
                id = "lookalikes",
                title = "Lookalikes",
                subtitle = "${lookalikeSets.size} ${if (lookalikeSets.size == 1) "set" else "sets"} • Best kept",
                kind = MediaGroupKind.LOOKALIKES,
                items = lookalikeItems,
                totalBytes = lookalikeReclaimable.coerceAtLeast(1),
                reclaimableBytes = lookalikeReclaimable,
                sets = lookalikeSets
            )
        } else null

        // 3. Blurry Photos (Sharpness score)
        val blurryItems = detectBlurryItems(items)
        /**
         * Each blurry photo counts at its full size, since the whole file is removable.
         */
        val blurryBytes = blurryItems.sumOf { it.sizeBytes }
        val blurryGroup = if (blurryItems.isNotEmpty()) {
            MediaGroup(
                id = "blurry",
                title = "Blurry",
                subtitle = "Low sharpness photos",
                kind = MediaGroupKind.BLURRY,
                items = blurryItems,
                totalBytes = blurryBytes,
                reclaimableBytes = blurryBytes
            )
        } else null

        // 4. Dark Photos (Mean Luma Brightness)
        val darkItems = items
            .filter { it.isPhotoForVisualAnalysis && (it.meanLuma ?: 255.0) < DARK_LUMA_THRESHOLD }
            .sortedBy { it.meanLuma ?: 255.0 }
        /**
         * darkItems is already ordered darkest first, and that order is what the group shows.
         */
        val darkBytes = darkItems.sumOf { it.sizeBytes }
        val darkGroup = if (darkItems.isNotEmpty()) {
            MediaGroup(
                id = "too_dark",
                title = "Too dark",
                subtitle = "Very dark shots",
                kind = MediaGroupKind.TOO_DARK,
                items = darkItems,
                totalBytes = darkBytes,
                reclaimableBytes = darkBytes
            )
        } else null

        // 5. Screenshots
        val allScreenshots = items.filter { it.sourceFolder == SourceFolder.SCREENSHOTS }.sortedByDescending { it.effectiveTimestampMillis }
        /**
         * filter keeps the newest-first order of allScreenshots.
         */
        val afterScreenshotAgeFilter = filterScreenshotsByAge(allScreenshots, screenshotAgeFilter, nowMillis)
        val screenshotsBytes = afterScreenshotAgeFilter.sumOf { it.sizeBytes }
        /**
         * The group appears whenever any screenshot exists, even if the age filter leaves it empty
         * with 0 bytes. allScreenshotsCount still reports the unfiltered total.
         */
        val screenshotsGroup = if (allScreenshots.isNotEmpty()) {
            MediaGroup(
                id = "screenshots",
                title = "Screenshots",
                subtitle = if (screenshotAgeFilter == ScreenshotAgeFilter.ALL) "All screenshots" else "Older than ${screenshotAgeFilter.label}",
                kind = MediaGroupKind.SCREENSHOTS,
                items = afterScreenshotAgeFilter,
                totalBytes = screenshotsBytes,
                reclaimableBytes = screenshotsBytes,
                allScreenshotsCount = allScreenshots.size
            )
        } else null

        // 6. Videos
        val videos = items.filter { it.mediaType == MediaType.VIDEO }.sortedByDescending { it.sizeBytes }
        /**
         * Every video counts as reclaimable in its group, but videos get no donut segment and do
         * not add to totalPotentialFreeBytes.
         */
        val videosBytes = videos.sumOf { it.sizeBytes }
        val videosGroup = if (videos.isNotEmpty()) {
            MediaGroup(
                id = "videos",
                title = "Videos",
                subtitle = "Biggest first",
                kind = MediaGroupKind.VIDEOS,
                items = videos,
                totalBytes = videosBytes,
                reclaimableBytes = videosBytes
            )
        } else null

        // 7. Source Folders
        val sourceFolders = listOf(
            SourceFolder.WHATSAPP, SourceFolder.TELEGRAM, SourceFolder.DOWNLOADS, SourceFolder.CAMERA, SourceFolder.OTHER
        )
        /**
         * SCREENSHOTS is not in this list, so screenshots appear only in step 5. Folders with no
         * items produce no group. Ids take the form "source_whatsapp".
         */
        val sourceGroups = sourceFolders.mapNotNull { folder ->
            val folderItems = items.filter { it.sourceFolder == folder }.sortedByDescending { it.effectiveTimestampMillis }
            if (folderItems.isEmpty()) null
            else {
                val bytes = folderItems.sumOf { it.sizeBytes }
                MediaGroup(
                    id = "source_${folder.name.lowercase()}",
                    title = folder.displayName,
                    subtitle = "Folder",
                    kind = MediaGroupKind.SOURCE_FOLDER,
                    items = folderItems,
                    totalBytes = bytes,
                    reclaimableBytes = bytes,
                    sourceFolder = folder
                )
            }
        }

        // Donut Chart Segments
        val cleanupDonutSegments = mutableListOf<DonutSegment>()
        /**
         * Segments follow a fixed order, and a screenshot segment is added only if it has bytes.
         * Categories can overlap, so the segments may add up to more than totalPotentialFreeBytes.
         */
        if (copiesGroup != null) cleanupDonutSegments.add(DonutSegment(copiesGroup.id, "Copies", copiesGroup.reclaimableBytes, MediaGroupKind.COPIES))
        if (lookalikesGroup != null) cleanupDonutSegments.add(DonutSegment(lookalikesGroup.id, "Lookalikes", lookalikesGroup.reclaimableBytes, MediaGroupKind.LOOKALIKES))
        if (blurryGroup != null) cleanupDonutSegments.add(DonutSegment(blurryGroup.id, "Blurry", blurryGroup.reclaimableBytes, MediaGroupKind.BLURRY))
        if (darkGroup != null) cleanupDonutSegments.add(DonutSegment(darkGroup.id, "Dark", darkGroup.reclaimableBytes, MediaGroupKind.TOO_DARK))
        if (screenshotsGroup != null && screenshotsGroup.reclaimableBytes > 0) cleanupDonutSegments.add(DonutSegment(screenshotsGroup.id, "Screenshots", screenshotsGroup.reclaimableBytes, MediaGroupKind.SCREENSHOTS))

        // Calculate total cleanable free space
        val cleanableIds = mutableSetOf<Long>()
        /**
         * A set counts each id once: a 2 MB photo that is both blurry and dark adds 2 MB here but
         * appears in both donut segments.
         */
        copySets.forEach { set -> set.others.forEach { cleanableIds.add(it.id) } }
        lookalikeSets.forEach { set -> set.others.forEach { cleanableIds.add(it.id) } }
        blurryItems.forEach { cleanableIds.add(it.id) }
        darkItems.forEach { cleanableIds.add(it.id) }
        afterScreenshotAgeFilter.forEach { cleanableIds.add(it.id) }
        
        // Find sizes of these cleanable items in the library
        val cleanableItems = items.filter { it.id in cleanableIds }
        /**
         * Sizes come from items, so an id that appears twice in the input is summed twice.
         */
        val totalFreeBytes = cleanableItems.sumOf { it.sizeBytes }

        val groups = listOf(copiesGroup, lookalikesGroup, blurryGroup, darkGroup, screenshotsGroup, videosGroup)
        /**
         * Ties keep list order, because Kotlin's sort is stable: fixed categories come first, then
         * source folders in their listed order.
         */
        val allGroupsSorted = groups.filterNotNull().plus(sourceGroups).sortedByDescending { it.totalBytes }
        
        // Deduplicated list without collapsed copies and lookalikes
        val deduplicatedItems = items.filter { it.id !in copyDuplicateIdsToCollapse && it.id !in lookalikeSecondaryIdsToCollapse }

        return AnalysisOutput(
            allGroupsSorted = allGroupsSorted,
            cleanupDonutSegments = cleanupDonutSegments,
            totalPotentialFreeBytes = totalFreeBytes,
            deduplicatedItems = deduplicatedItems
        )
    }

    /**
     * Exact duplicates – only SHA-256 + size (byte-for-byte).
     */
    internal fun detectExactCopySets(
        items: List<MediaItem>,
        keeperChoices: Map<String, Long>
    ): List<MediaSet> {
        // Items without a hash or with size 0 are never treated as copies.
        val hashable = items.filter {
            !it.sha256.isNullOrBlank() && it.sizeBytes > 0L
        }
        // Keys combine size and hash, so matching needs both. Groups of one are dropped.
        val byHash = hashable.groupBy { "${it.sizeBytes}_${it.sha256}" }
            .filter { it.value.size >= 2 }
        // Earliest effective timestamp first, with id breaking ties, so the oldest file is the
        // default keeper.
        val sets = byHash.map { (hash, group) ->
            val sorted = group.sortedWith(
                compareBy<MediaItem> { it.effectiveTimestampMillis }.thenBy { it.id }
            )
            // The key is "copy_" followed by the size and the hash. A saved choice therefore keeps
            // matching as long as any file with that content remains.
            val stableId = "copy_$hash"
            val keeperId = keeperChoices[stableId]
            // A saved keeper applies only if its id is still in this group. Otherwise the earliest
            // item is kept.
            val keeper = sorted.firstOrNull { it.id == keeperId } ?: sorted.first()
            MediaSet(
                setKey = stableId,
                keeper = keeper,
                others = sorted.filter { it.id != keeper.id }
            )
        }
        return sets.sortedByDescending { it.reclaimableBytes }
    }

    internal fun detectLookalikeSets(
        candidates: List<MediaItem>,
        keeperChoices: Map<String, Long>
    ): List<MediaSet> {
        val eligible = candidates.filter {
            it.isPhotoForVisualAnalysis &&
                it.hasDhash &&
                it.dhash != null &&
                it.hasRealCaptureTime &&
                it.captureDateMillis > 0L
        }
        // Fewer than two eligible photos cannot form a set.
        if (eligible.size < 2) return emptyList()

        // Sorting by capture time lets the inner loop stop at the first photo outside the time
        // window.
        val sorted = eligible.sortedWith(
            compareBy<MediaItem> { it.captureDateMillis }.thenBy { it.id }
        )
        val n = sorted.size
        // Union-find parents: every index starts as its own root.
        val parent = IntArray(n) { it }

        // Walks to the root, then points every node on the path straight at it, which shortens
        // later lookups.
        fun find(x: Int): Int {
            var r = x
            while (parent[r] != r) r = parent[r]
            var c = x
            while (c != r) {
                val next = parent[c]
                parent[c] = r
                c = next
            }
            return r
        }
        fun union(a: Int, b: Int) {
            val ra = find(a)
            val rb = find(b)
            // Attaches b's root under a's root. With no rank or size, path compression alone keeps
            // lookups short.
            if (ra != rb) parent[rb] = ra
        }

        // Grouping is transitive. For photos at 0, 8 and 16 minutes, where each is similar to its
        // neighbour, all three form one set, even though the first and last are 16 minutes apart
        // and never compared.
        for (i in 0 until n) {
            val a = sorted[i]
            // The eligibility filter already rules out null hashes, so this continue only guards
            // the type.
            val aHash = a.dhash ?: continue
            val aTime = a.captureDateMillis
            for (j in i + 1 until n) {
                val b = sorted[j]
                val bTime = b.captureDateMillis
                // The list is sorted ascending, so once one photo is too far away, every later one
                // is too.
                if (abs(bTime - aTime) > LOOKALIKE_MAX_TIME_GAP_MS) break
                val bHash = b.dhash ?: continue
                if (ImageMetricsComputer.hammingDistance(aHash, bHash) <= LOOKALIKE_MAX_HAMMING_BITS) {
                    union(i, j)
                }
            }
        }

        // Grouping by root collects each cluster. Members keep capture-time order, and singletons
        // are dropped.
        val clusters = (0 until n).groupBy { find(it) }
            .values
            .filter { it.size >= 2 }
            .map { indices -> indices.map { sorted[it] } }

        return clusters.map { group ->
            val stableId = "lookalike_${group.map { it.id }.sorted().first()}_${group.size}"
            val keeperId = keeperChoices[stableId]
            // The automatic keeper is the sharpest photo, with null read as 0. Ties go to the most
            // pixels, multiplied as Long to avoid Int overflow, then to the smallest id.
            val autoKeeper = group
                .sortedWith(
                    compareByDescending<MediaItem> { it.sharpnessScore ?: 0.0 }
                        .thenByDescending { it.pixelWidth.toLong() * it.pixelHeight }
                        .thenBy { it.id }
                )
                .first()
            val keeper = group.firstOrNull { it.id == keeperId } ?: autoKeeper
            // Non-keepers are listed sharpest first.
            MediaSet(
                setKey = stableId,
                keeper = keeper,
                others = group.filter { it.id != keeper.id }
                    .sortedByDescending { it.sharpnessScore ?: 0.0 }
            )
        }.sortedByDescending { it.reclaimableBytes }
    }

    /**
     * Blur: dataset-relative bottom percentile + fraction of the median. Catches only the softest outliers.
     */
    internal fun detectBlurryItems(items: List<MediaItem>): List<MediaItem> {
        // Screenshots and photos without a sharpness score are never judged blurry.
        val scored = items.filter {
            it.isPhotoForVisualAnalysis &&
                it.sourceFolder != SourceFolder.SCREENSHOTS &&
                it.sharpnessScore != null
        }
        // With only one scored photo there is nothing to compare it against, so none is flagged.
        if (scored.size < 2) return emptyList()

        val sorted = scored.sortedBy { it.sharpnessScore!! }
        val n = sorted.size
        // For scores 10, 20, 30 and 40, the median is (20 + 30) / 2 = 25.
        val median = if (n % 2 == 1) {
            sorted[n / 2].sharpnessScore!!
        } else {
            (sorted[n / 2 - 1].sharpnessScore!! + sorted[n / 2].sharpnessScore!!) / 2.0
        }
        // A zero median would make the ratio cutoff zero, so no photo could pass; returning early
        // skips that work.
        if (median <= 0.0) return emptyList()

        // With n = 10, (0.3).toInt() is 0, which is raised to 1, so the index is 0 and the cutoff
        // is the lowest score. With n = 100, the index is 2.
        val p3Index = (n * BLUR_BOTTOM_FRACTION).toInt().coerceAtLeast(1) - 1
        val percentile3Cutoff = sorted[p3Index].sharpnessScore!!
        val medianRatioCutoff = BLUR_MEDIAN_FRACTION * median

        // A photo needs both tests. With scores 3, 10, 20 and 40 (median 15, cutoff 3, ratio
        // cutoff 3.0), 3 fails because 3 < 3.0 is false, so nothing is flagged.
        return sorted.filter { item ->
            val s = item.sharpnessScore!!
            s <= percentile3Cutoff && s < medianRatioCutoff
        }
    }

    /**
     * With ALL, the list is returned as given and nowMillis is ignored.
     */
    fun filterScreenshotsByAge(
        screenshots: List<MediaItem>,
        ageFilter: ScreenshotAgeFilter,
        nowMillis: Long = System.currentTimeMillis()
    ): List<MediaItem> {
        if (ageFilter == ScreenshotAgeFilter.ALL) return screenshots
        // Long arithmetic keeps the product from overflowing Int past 24 days.
        // Example: 30 days gives 2,592,000,000 ms.
        val cutoff = nowMillis - ageFilter.days * 24L * 60L * 60L * 1000L
        // Keeps screenshots taken at or before the cutoff. Timestamps of 0 or below are dropped,
        // so undated screenshots never pass an age filter.
        return screenshots.filter { item ->
            val ts = item.effectiveTimestampMillis
            ts in 1..cutoff
        }
    }
}
