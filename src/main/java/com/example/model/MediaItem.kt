package com.example.model

import android.net.Uri

data class MediaItem(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val sizeBytes: Long,
    val dateModifiedSec: Long,   // seconds since epoch (MediaStore convention)
    val dateTakenMs: Long,       // milliseconds since epoch; 0 if unknown
    val mimeType: String,
    val relativePath: String,    // e.g. "DCIM/Camera/"
    val bucketName: String,
    val mediaType: MediaType,
    val isFavorite: Boolean,
    val durationMillis: Long = 0L,
    val sourceFolder: SourceFolder = SourceFolder.OTHER,
    val sha256: String? = null,
    val dhash: Long? = null,
    val hasDhash: Boolean = false,
    val sharpnessScore: Double? = null,
    val meanLuma: Double? = null,
    val pixelWidth: Int = 0,
    val pixelHeight: Int = 0,
    /**
     * Best available shooting/content timestamp in epoch milliseconds.
     * 0 means no usable media timestamp has been determined yet.
     */
    val shootingTimestamp: Long = 0L,
    val dateSource: DateSource = DateSource.ESTIMATED,
    /** True only when a real media capture time was found from embedded metadata. */
    val hasCaptureTime: Boolean = shootingTimestamp > 0L && (
        dateSource == DateSource.EXIF ||
            dateSource == DateSource.VIDEO_METADATA ||
            dateSource == DateSource.DATE_TAKEN
    ),
    val captureTimeReason: CaptureTimeReason = when {
        /**
         * Checked first; an EXIF, VIDEO_METADATA or DATE_TAKEN source with no positive timestamp
         * falls through to NO_EXIF_BLOCK, like UNKNOWN.
         */
        hasCaptureTime -> CaptureTimeReason.REAL_CAPTURE_TIME
        dateSource == DateSource.FILENAME -> CaptureTimeReason.FILENAME_DATE_ONLY
        dateSource == DateSource.ESTIMATED -> CaptureTimeReason.ESTIMATED
        else -> CaptureTimeReason.NO_EXIF_BLOCK
    },
    /** Analysis version that produced the stored analysis data. */
    val analysisVersion: Int = CURRENT_ANALYSIS_VERSION,
    val smallThumbPath: String? = null,
    val isFullyAnalysed: Boolean = false,
) {
    // Falls back from shootingTimestamp to dateTakenMs to dateModifiedSec, and is 0 when none is
    // positive.
    val effectiveTimestampMillis: Long
        get() = when {
            shootingTimestamp > 0L -> shootingTimestamp
            dateTakenMs > 0L -> dateTakenMs
            // Seconds are scaled to milliseconds, so 1_700_000_000 s becomes 1_700_000_000_000 ms.
            dateModifiedSec > 0L -> dateModifiedSec * 1_000L
            else -> 0L
        }

    // UNKNOWN counts as estimated, so captureDateMillis is 0 for it even when shootingTimestamp is
    // set.
    fun isDateEstimatedOrUnknown(): Boolean = dateSource == DateSource.ESTIMATED || dateSource == DateSource.UNKNOWN

    /** Returns the real capture epoch (ms) if known, or 0 if the date is estimated. */
    val captureDateMillis: Long
        get() = if (shootingTimestamp > 0L && !isDateEstimatedOrUnknown()) {
            shootingTimestamp
        } else {
            0L
        }

    /** True only for photos with an embedded, reliable capture timestamp. */
    val hasRealCaptureTime: Boolean get() = hasCaptureTime && captureDateMillis > 0L

    // A .thm file matched by name or MIME type is kept out of visual analysis.
    val isVideoThumbnailFile: Boolean
        get() = displayName.trim().endsWith(".thm", ignoreCase = true) ||
            mimeType.equals("image/thm", ignoreCase = true)

    val isPhotoForVisualAnalysis: Boolean
        get() = mediaType == MediaType.IMAGE && !isVideoThumbnailFile

    fun isWithinLastSevenDays(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val timestamp = effectiveTimestampMillis
        if (timestamp <= 0L) return false
        // A future timestamp gives a negative age and is rejected, and an age of exactly seven
        // days is also excluded.
        val ageMillis = nowMillis - timestamp
        // 604_800_000 ms = seven days
        return ageMillis in 0 until 604_800_000L
    }
}
