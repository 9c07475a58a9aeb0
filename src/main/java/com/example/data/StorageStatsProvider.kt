package com.example.data

import android.content.Context
import android.os.Environment
import android.os.StatFs
import com.example.model.StorageSummary

/**
 * Builds the storage dashboard numbers from device stats plus per-kind media totals.
 */
class StorageStatsProvider(private val context: Context) {

    /**
     * Returns total and available bytes of the data partition; falls back to (1, 0)
     * when the stats cannot be read.
     */
    fun getDeviceStorageBounds(): Pair<Long, Long> {
        // StatFs can throw. Total is kept at least 1 and free stays within 0..total, so free never
        // exceeds total.
        return try {
            val stats = StatFs(Environment.getDataDirectory().path)
            val total = stats.totalBytes.coerceAtLeast(1)
            val free = stats.availableBytes.coerceIn(0, total)
            total to free
        } catch (_: Throwable) {
            // The fallback reports one byte total and nothing free, so callers still get a value
            // instead of an error.
            1L to 0L
        }
    }

    /**
     * The photo and video figures pass through unchanged; only the device bounds are read here.
     */
    fun buildSummary(
        photoBytes: Long,
        photoCount: Int,
        videoBytes: Long,
        videoCount: Int,
        hasMediaStats: Boolean
    ): StorageSummary {
        val (total, free) = getDeviceStorageBounds()
        // Used on-disk space only (total minus what is still available).
        val used = (total - free).coerceAtLeast(0)
        return StorageSummary(
            totalBytes = total,
            usedBytes = used,
            freeBytes = free,
            photoBytes = photoBytes,
            photoCount = photoCount,
            videoBytes = videoBytes,
            videoCount = videoCount,
            hasMediaStats = hasMediaStats
        )
    }
}
