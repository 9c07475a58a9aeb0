/*
 * Reads image and video rows from MediaStore into MediaItem objects, and maps MediaItem to and
 * from its cached database entity. queryQuickTotals sums bytes and counts for each collection
 * through sumMediaUri. scanMediaInventory runs queryMediaCollection over images and then videos,
 * merges the two lists and sorts them newest first. While scanning, each row is checked for
 * trashed, pending and empty entries, given fallback values and tagged with a source folder by
 * classifySourceFolder. Capture-time fields start as placeholders, and the entity conversions
 * store and restore them.
 */
package com.example.data

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import com.example.data.db.CachedMediaEntity
import com.example.model.CaptureTimeReason
import com.example.model.DateSource
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.SourceFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enum columns are stored as names, so an unknown or renamed name falls back to IMAGE, OTHER,
 * ESTIMATED or NO_EXIF_BLOCK instead of throwing. dateTakenMs has no column of its own and is
 * filled from shootingTimestamp, so after a round trip it holds the capture time rather than
 * MediaStore's DATE_TAKEN.
 */
fun CachedMediaEntity.toMediaItem() = MediaItem(
    id = mediaId,
    uri = Uri.parse(uriString),
    displayName = displayName,
    sizeBytes = sizeBytes,
    dateModifiedSec = dateModifiedSec,
    dateTakenMs = shootingTimestamp,
    mimeType = mimeType,
    relativePath = relativePath,
    bucketName = bucketName,
    mediaType = runCatching { MediaType.valueOf(mediaType) }.getOrDefault(MediaType.IMAGE),
    isFavorite = isFavorite,
    durationMillis = durationMillis,
    sourceFolder = runCatching { SourceFolder.valueOf(sourceFolder) }.getOrDefault(SourceFolder.OTHER),
    sha256 = sha256,
    dhash = dhash,
    hasDhash = hasDhash,
    sharpnessScore = sharpnessScore,
    meanLuma = meanLuma,
    pixelWidth = pixelWidth,
    pixelHeight = pixelHeight,
    shootingTimestamp = shootingTimestamp,
    dateSource = runCatching { DateSource.valueOf(dateSource) }.getOrDefault(DateSource.ESTIMATED),
    hasCaptureTime = hasCaptureTime,
    captureTimeReason = runCatching { CaptureTimeReason.valueOf(captureTimeReason) }
        .getOrDefault(CaptureTimeReason.NO_EXIF_BLOCK),
    analysisVersion = analysisVersion,
    smallThumbPath = smallThumbPath,
    isFullyAnalysed = isFullyAnalysed
)

/**
 * Enums are written by name, so renaming a constant makes existing rows read back as the fallback.
 * updatedAt is stamped with the current wall-clock time on every conversion.
 */
fun MediaItem.toCachedEntity() = CachedMediaEntity(
    mediaId = id,
    sizeBytes = sizeBytes,
    dateModifiedSec = dateModifiedSec,
    uriString = uri.toString(),
    displayName = displayName,
    mimeType = mimeType,
    relativePath = relativePath,
    bucketName = bucketName,
    mediaType = mediaType.name,
    isFavorite = isFavorite,
    durationMillis = durationMillis,
    sourceFolder = sourceFolder.name,
    sha256 = sha256,
    dhash = dhash,
    hasDhash = hasDhash,
    sharpnessScore = sharpnessScore,
    meanLuma = meanLuma,
    pixelWidth = pixelWidth,
    pixelHeight = pixelHeight,
    shootingTimestamp = shootingTimestamp,
    dateSource = dateSource.name,
    hasCaptureTime = hasCaptureTime,
    captureTimeReason = captureTimeReason.name,
    analysisVersion = analysisVersion,
    smallThumbPath = smallThumbPath,
    isFullyAnalysed = isFullyAnalysed,
    updatedAt = System.currentTimeMillis()
)

/**
 * Keeps only the Context and fetches its ContentResolver afresh on each call, so calls are
 * independent and can run in any order.
 */
class MediaStoreScanner(private val context: Context) {

    // Excludes trashed and pending rows but still counts rows with zero or missing size, unlike
    // scanMediaInventory.
    data class QuickMediaTotals(
        val photoBytes: Long,
        val photoCount: Int,
        val videoBytes: Long,
        val videoCount: Int
    )

    // Runs the image query and then the video query on the IO dispatcher; in each Pair, first is
    // bytes and second is the row count. Query exceptions are not caught here and reach the
    // caller.
    suspend fun queryQuickTotals(): QuickMediaTotals = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val photo = sumMediaUri(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val video = sumMediaUri(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)

        QuickMediaTotals(
            photoBytes = photo.first,
            photoCount = photo.second,
            videoBytes = video.first,
            videoCount = video.second
        )
    }

    // Images are added before videos, and sortByDescending is stable, so items with equal
    // effectiveTimestampMillis keep that order. A failed collection query adds no items instead of
    // failing the scan, so an empty result can mean no media or no access.
    suspend fun scanMediaInventory(): List<MediaItem> = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val mediaItems = mutableListOf<MediaItem>()

        // Scan images
        val imageItems = queryMediaCollection(
            resolver = resolver,
            baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            mediaType = MediaType.IMAGE
        )
        mediaItems.addAll(imageItems)

        // Scan videos
        val videoItems = queryMediaCollection(
            resolver = resolver,
            baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            mediaType = MediaType.VIDEO
        )
        mediaItems.addAll(videoItems)

        // Sort by date descending
        mediaItems.sortByDescending { it.effectiveTimestampMillis }
        mediaItems
    }

    // IS_TRASHED is requested only from API 30 and IS_PENDING only from API 29. Example: rows
    // sized 100, -5 and a trashed 200 give (100, 2), because the trashed row is skipped and the
    // negative size adds 0 bytes but still counts as a row.
    private fun sumMediaUri(resolver: ContentResolver, uri: Uri): Pair<Long, Int> {
        val projection = buildList {
            add(MediaStore.MediaColumns.SIZE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) add(MediaStore.MediaColumns.IS_TRASHED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(MediaStore.MediaColumns.IS_PENDING)
        }.toTypedArray()
        var bytes = 0L
        var count = 0
        // A null cursor skips the block and returns (0, 0); use closes the cursor even if reading
        // throws.
        resolver.query(uri, projection, null, null, null)?.use { cursor ->
            val sizeIdx = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
            val trashedIdx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                cursor.getColumnIndex(MediaStore.MediaColumns.IS_TRASHED)
            } else -1
            val pendingIdx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)
            } else -1
            while (cursor.moveToNext()) {
                if (trashedIdx >= 0 && cursor.getInt(trashedIdx) == 1) continue
                if (pendingIdx >= 0 && cursor.getInt(pendingIdx) == 1) continue
                bytes += if (sizeIdx >= 0) cursor.getLong(sizeIdx).coerceAtLeast(0L) else 0L
                count++
            }
        }
        return Pair(bytes, count)
    }

    // Returns the readable rows of one collection and logs any failure instead of throwing.
    // Optional columns depend on the API level, and DURATION is requested only for videos, so
    // their indexes may be -1; they are read through getSafeString and getSafeLong.
    private fun queryMediaCollection(
        resolver: ContentResolver,
        baseUri: Uri,
        mediaType: MediaType
    ): List<MediaItem> {
        val projection = buildList {
            add(MediaStore.Files.FileColumns._ID)
            add(MediaStore.Files.FileColumns.DISPLAY_NAME)
            add(MediaStore.Files.FileColumns.SIZE)
            add(MediaStore.Files.FileColumns.DATE_ADDED)
            add(MediaStore.Files.FileColumns.DATE_MODIFIED)
            add(MediaStore.Files.FileColumns.DATE_TAKEN)
            add(MediaStore.Files.FileColumns.MIME_TYPE)
            add(MediaStore.Files.FileColumns.WIDTH)
            add(MediaStore.Files.FileColumns.HEIGHT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.Files.FileColumns.RELATIVE_PATH)
                add(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
                add(MediaStore.Files.FileColumns.IS_PENDING)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                add(MediaStore.Files.FileColumns.IS_FAVORITE)
                add(MediaStore.Files.FileColumns.IS_TRASHED)
            }
            if (mediaType == MediaType.VIDEO) {
                add(MediaStore.Files.FileColumns.DURATION)
            }
        }.toTypedArray()

        // scanMediaInventory re-sorts the merged list, so this query order does not reach callers.
        val sortOrder = "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
        val results = mutableListOf<MediaItem>()

        try {
            val cursor = resolver.query(baseUri, projection, null, null, sortOrder) ?: return results

            cursor.use {
                // _ID is the only required column: if it is absent this throws, the outer catch
                // logs it, and the method returns an empty list.
                val idIndex = it.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val nameIndex = it.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val sizeIndex = it.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
                val dateAddedIndex = it.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)
                val dateModifiedIndex = it.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
                val dateTakenIndex = it.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN)
                val mimeIndex = it.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)
                val widthIndex = it.getColumnIndex(MediaStore.Files.FileColumns.WIDTH)
                val heightIndex = it.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT)
                val relPathIndex = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    it.getColumnIndex(MediaStore.Files.FileColumns.RELATIVE_PATH)
                } else -1
                val bucketIndex = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    it.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
                } else -1
                val pendingIndex = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    it.getColumnIndex(MediaStore.Files.FileColumns.IS_PENDING)
                } else -1
                val favoriteIndex = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    it.getColumnIndex(MediaStore.Files.FileColumns.IS_FAVORITE)
                } else -1
                val trashedIndex = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    it.getColumnIndex(MediaStore.Files.FileColumns.IS_TRASHED)
                } else -1
                val durationIndex = if (mediaType == MediaType.VIDEO) {
                    it.getColumnIndex(MediaStore.Files.FileColumns.DURATION)
                } else -1

                // Each row has its own try, so an unreadable row is logged and dropped while
                // reading goes on.
                while (it.moveToNext()) {
                    try {
                        if (trashedIndex >= 0 && it.getInt(trashedIndex) == 1) continue
                        if (pendingIndex >= 0 && it.getInt(pendingIndex) == 1) continue

                        val id = it.getLong(idIndex)
                        // Null, missing or negative sizes become 0 and the row is skipped, so
                        // unsized entries never reach the inventory.
                        val sizeBytes = getSafeLong(it, sizeIndex).coerceAtLeast(0L)
                        if (sizeBytes == 0L) continue

                        // A blank or null name becomes the type prefix plus the row id; for
                        // example, id 42 in the video collection gives Video_42.
                        val displayName = getSafeString(it, nameIndex).ifBlank {
                            val prefix = if (mediaType == MediaType.VIDEO) "Video_" else "Photo_"
                            "$prefix$id"
                        }

                        // DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED are in
                        // seconds; each reads as 0 when missing.
                        val dateTakenMillis = getSafeLong(it, dateTakenIndex)
                        val dateModifiedSec = getSafeLong(it, dateModifiedIndex)
                        val dateAddedSec = getSafeLong(it, dateAddedIndex)

                        // dateModifiedSec holds DATE_MODIFIED when it is positive and DATE_ADDED
                        // otherwise: modified 0 with added 500 stores 500, and both 0 stores 0.
                        val timestampSeconds = if (dateModifiedSec > 0) {
                            dateModifiedSec
                        } else {
                            dateAddedSec
                        }

                        // A missing MIME type falls back to a wildcard for the collection's kind.
                        val mimeType = getSafeString(it, mimeIndex).ifBlank {
                            if (mediaType == MediaType.VIDEO) "video/*" else "image/*"
                        }

                        val relPath = getSafeString(it, relPathIndex)
                        val bucket = getSafeString(it, bucketIndex)
                        // Before API 30 this column is not requested, so every item reads as not
                        // favourite.
                        val isFav = favoriteIndex >= 0 && it.getInt(favoriteIndex) == 1
                        val durationMs = getSafeLong(it, durationIndex).coerceAtLeast(0L)
                        // Dimensions are read as Long, narrowed to Int and clamped, so negative
                        // values become 0 and missing values are 0.
                        val w = getSafeLong(it, widthIndex).toInt().coerceAtLeast(0)
                        val h = getSafeLong(it, heightIndex).toInt().coerceAtLeast(0)

                        val sourceEnum = classifySourceFolder(
                            relativePath = relPath,
                            bucketName = bucket,
                            displayName = displayName
                        )

                        val contentUri = ContentUris.withAppendedId(baseUri, id)

                        // Capture-time fields get placeholders here: no shooting timestamp,
                        // UNKNOWN source, no capture time and NO_EXIF_BLOCK. Parameters that are
                        // not passed take MediaItem's defaults.
                        results.add(
                            MediaItem(
                                id = id,
                                uri = contentUri,
                                displayName = displayName,
                                sizeBytes = sizeBytes,
                                dateModifiedSec = timestampSeconds,
                                dateTakenMs = dateTakenMillis,
                                mimeType = mimeType,
                                relativePath = relPath,
                                bucketName = bucket,
                                mediaType = mediaType,
                                isFavorite = isFav,
                                durationMillis = durationMs,
                                sourceFolder = sourceEnum,
                                pixelWidth = w,
                                pixelHeight = h,
                                shootingTimestamp = 0L,
                                dateSource = DateSource.UNKNOWN,
                                hasCaptureTime = false,
                                captureTimeReason = CaptureTimeReason.NO_EXIF_BLOCK
                            )
                        )
                    } catch (e: Throwable) {
                        Log.w(TAG, "Skipping unreadable MediaStore row in $baseUri", e)
                    }
                }
            }
        } catch (e: Throwable) {
            // Reached when the query, a column lookup or cursor movement throws; rows already
            // added are kept and returned.
            Log.w(TAG, "MediaStore query failed for $baseUri", e)
        }

        return results
    }

    // The first matching check wins, in this order: WhatsApp, Telegram, downloads, screenshots,
    // camera, then OTHER. A path of Download/WhatsApp/ gives WHATSAPP, and IMG_1.png under
    // Pictures/Screenshots/ gives SCREENSHOTS. IMG-12345678-WA0001.jpg in any folder gives
    // WHATSAPP through the name pattern.
    internal fun classifySourceFolder(
        relativePath: String,
        bucketName: String,
        displayName: String
    ): SourceFolder {
        // The space keeps the end of the path and the start of the bucket name from joining into a
        // false match; all comparisons use lowercased text.
        val combined = "$relativePath $bucketName".lowercase()
        val pathLower = relativePath.lowercase()
        val fileLower = displayName.lowercase()

        return when {
            combined.contains("whatsapp") || fileLower.contains(Regex("-\\d{8}-wa\\d+")) -> SourceFolder.WHATSAPP
            combined.contains("telegram") -> SourceFolder.TELEGRAM
            combined.contains("download") -> SourceFolder.DOWNLOADS
            combined.contains("screenshot") || fileLower.startsWith("screenshot") -> SourceFolder.SCREENSHOTS
            // A file counts as camera output for any of these: a DCIM/Camera path anywhere, a
            // bucket named Camera, a path that is exactly DCIM with or without a trailing slash,
            // or a name starting with img_, pxl_, dsc_ or vid_.
            combined.contains("dcim/camera") || bucketName.equals("camera", ignoreCase = true) ||
                    pathLower.trimEnd('/') == "dcim" ||
                    fileLower.startsWith("img_") || fileLower.startsWith("pxl_") || fileLower.startsWith("dsc_") || fileLower.startsWith("vid_") -> SourceFolder.CAMERA
            else -> SourceFolder.OTHER
        }
    }

    companion object {
        private const val TAG = "MediaStoreScanner"
    }

    // Returns an empty string for a -1 index, a NULL value or a null result, so callers can apply
    // ifBlank fallbacks.
    private fun getSafeString(cursor: Cursor, index: Int): String {
        return if (index >= 0 && !cursor.isNull(index)) cursor.getString(index) ?: "" else ""
    }

    // Returns 0 for a -1 index or a NULL value, so a stored 0 cannot be told apart from a missing
    // value.
    private fun getSafeLong(cursor: Cursor, index: Int): Long {
        return if (index >= 0 && !cursor.isNull(index)) cursor.getLong(index) else 0L
    }
}
