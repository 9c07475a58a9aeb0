package com.example.data.db

/**
 * Cached scan record for a single media item.
 */
data class CachedMediaEntity(
    val mediaId: Long,
    val sizeBytes: Long,
    val dateModifiedSec: Long,
    val uriString: String,
    val displayName: String,
    val mimeType: String,
    val relativePath: String,
    val bucketName: String,
    val mediaType: String,
    val isFavorite: Boolean,
    val durationMillis: Long,
    val sourceFolder: String,

    // SHA-256 of the file; null until it has been computed.
    val sha256: String? = null,

    // 64-bit dHash stored as a signed Long.
    val dhash: Long? = null,

    // True iff [dhash] has been materialised for this row.
    val hasDhash: Boolean = false,

    // Sharpness score; null when not computed.
    val sharpnessScore: Double? = null,

    // Mean luminance; null when not computed.
    val meanLuma: Double? = null,

    // Pixel dimensions; 0 when unknown.
    val pixelWidth: Int = 0,
    val pixelHeight: Int = 0,

    // Capture time in epoch millis. 0L = "not yet extracted".
    val shootingTimestamp: Long = 0L,

    // Where shootingTimestamp came from.
    val dateSource: String = "ESTIMATED",

    // Whether a real capture time is known for this item.
    val hasCaptureTime: Boolean = false,

    // Reason the capture time couldn't be extracted.
    val captureTimeReason: String = "NO_EXIF_BLOCK",

    // Version of the analyser that produced this row's values.
    val analysisVersion: Int = 1,

    // Path of the small thumbnail, if one has been generated.
    val smallThumbPath: String? = null,

    // True once the row has all analysis fields filled for the current analysisVersion.
    val isFullyAnalysed: Boolean = false,

    // Epoch millis when the row was last written.
    val updatedAt: Long = System.currentTimeMillis(),
)
