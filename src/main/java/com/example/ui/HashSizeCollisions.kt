/*
 * Hashes items one by one with SHA-256, replacing each in mergedMap and appending it to
 * hashedUpdates, both owned by the caller. The model's pause and stop flags are checked before
 * every item, and a failed hash only skips that item.
 */
package com.example.ui

import android.app.Application
import android.util.Log
import com.example.domain.ImageMetricsComputer
import com.example.model.MediaItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

internal suspend fun hashSizeCollisions(
    sizeCollisionItems: MutableList<MediaItem>,
    model: GroundhogCleanViewModel,
    appContext: Application,
    mergedMap: MutableMap<Long, MediaItem>,
    hashedUpdates: MutableList<MediaItem>,
) {
    for (item in sizeCollisionItems) {
        // Wait while paused, unless a stop comes in meanwhile.
        while (model.pauseRequested && !model.stopRequested) {
            delay(120)
        }
        if (model.stopRequested) break

        try {
            val sha = ImageMetricsComputer.computeSha256(appContext.contentResolver, item.uri)
            // A null hash leaves the item unchanged in both collections.
            if (sha != null) {
                val updated = item.copy(sha256 = sha)
                mergedMap[item.id] = updated
                hashedUpdates += updated
            }
        } catch (ce: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the Throwable catch
            // below.
            throw ce
        } catch (t: Throwable) {
            Log.w(
                "GroundhogViewModel",
                "Skipping SHA-256 for ${item.id} (${item.displayName})",
                t,
            )
        }
        yield()
    }
}
