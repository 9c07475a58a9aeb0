package com.example.model

import kotlin.math.roundToInt

/**
 * The percentages below clamp to 0..100 and return 0 when their divisor is zero.
 */
data class StorageSummary(
    val totalBytes: Long,
    val usedBytes: Long,
    val freeBytes: Long,
    val photoBytes: Long,
    val photoCount: Int,
    val videoBytes: Long,
    val videoCount: Int,
    val hasMediaStats: Boolean
) {
    /**
     * Clamped so media counted beyond usedBytes gives 0, e.g. used 10, media 12.
     */
    val otherUsedBytes: Long get() = (usedBytes - photoBytes - videoBytes).coerceAtLeast(0L)
    val mediaBytes: Long get() = photoBytes + videoBytes
    /** Photos + videos as a share of total phone storage. */
    val mediaPercentOfPhone: Int get() = if (totalBytes > 0L) {
        ((mediaBytes.toDouble() / totalBytes.toDouble()) * 100.0).roundToInt().coerceIn(0, 100)
    } else 0

    /** Remaining free space plus photo and video bytes. */
    val usableSpaceBytes: Long get() = (mediaBytes + freeBytes).coerceAtLeast(0L)
    /** Photos + videos as a share of [usableSpaceBytes]. */
    val usableSpacePercent: Int get() = if (usableSpaceBytes > 0L) {
        ((mediaBytes.toDouble() / usableSpaceBytes.toDouble()) * 100.0).roundToInt().coerceIn(0, 100)
    } else 0
}
