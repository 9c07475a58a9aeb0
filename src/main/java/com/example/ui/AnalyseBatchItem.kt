package com.example.ui

import android.app.Application
import android.util.Log

import com.example.domain.ImageMetricsComputer
import com.example.domain.ShootingDateResolver
import com.example.model.CURRENT_ANALYSIS_VERSION
import com.example.model.MediaItem
import com.example.model.MediaType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Analyse a single media item under the shared concurrency [semaphore].
 *
 * Any failure is caught and logged, and the item is returned with only its analysis version and
 * analysed flag stamped so the iteration can continue.  Re-throws [CancellationException] so
 * structured concurrency is respected.
 */
internal suspend fun GroundhogCleanViewModel.analyseBatchItem(semaphore: Semaphore, item: MediaItem, appContext: Application): MediaItem =
    semaphore.withPermit {
        // Every path, including the failure path, stamps version 2 and sets isFullyAnalysed, so the
        // item is never returned at its old version.
        try {
            // An item already fully analysed at a version below 2 only needs its sharpness
            // recomputed; every other item gets a full pass.
            val needsSharpnessOnly = item.isFullyAnalysed && item.analysisVersion < CURRENT_ANALYSIS_VERSION

            // Always (re-)resolve the shooting date, also for items that only need a sharpness upgrade.
            val shootingDate = ShootingDateResolver.resolveShootingDate(
                appContext.contentResolver,
                item.uri,
                item.mediaType == MediaType.IMAGE,
                item.displayName,
                item.mimeType,
                item.dateTakenMs,
                item.dateModifiedSec,
            )

            // The shooting date is resolved before this branch, so all three paths refresh the
            // date fields.
            if (needsSharpnessOnly) {
                // Sharpness-only upgrade path — re-use persisted dHash + brightness + pixel dims.
                val sharpnessScore = if (item.isPhotoForVisualAnalysis) {
                    // If the sharpness computation returns null, the stored score is kept. A
                    // non-photo gets a null score.
                    ImageMetricsComputer.computeSharpnessOnly(appContext, item.uri) ?: item.sharpnessScore
                } else null
                // dHash, brightness, pixel dimensions and the thumbnail path are kept as stored.
                item.copy(
                    shootingTimestamp = shootingDate.timestampMillis,
                    dateSource = shootingDate.source,
                    hasCaptureTime = shootingDate.hasCaptureTime,
                    captureTimeReason = shootingDate.captureTimeReason,
                    sharpnessScore = sharpnessScore,
                    analysisVersion = CURRENT_ANALYSIS_VERSION,
                    isFullyAnalysed = true,
                )
            } else if (item.isPhotoForVisualAnalysis) {
                // Use the per-image analyser that generates dHash, sharpness, brightness, AND a cached thumb
                val result =
                    ImageMetricsComputer.analyzeImage(appContext, item.id, item.uri, item.smallThumbPath)

                // Combine results into MediaItem
                item.copy(
                    shootingTimestamp = shootingDate.timestampMillis,
                    dateSource = shootingDate.source,
                    dhash = result.dhash,
                    hasDhash = result.dhash != null,
                    sharpnessScore = result.sharpnessScore,
                    meanLuma = result.meanLuma,
                    pixelWidth = if (result.pixelWidth > 0) result.pixelWidth else item.pixelWidth,
                    pixelHeight = if (result.pixelHeight > 0) result.pixelHeight else item.pixelHeight,
                    smallThumbPath = result.smallThumbPath,
                    hasCaptureTime = shootingDate.hasCaptureTime,
                    captureTimeReason = shootingDate.captureTimeReason,
                    analysisVersion = CURRENT_ANALYSIS_VERSION,
                    isFullyAnalysed = true,
                )
            } else {
                // Not a photo for visual analysis: only the date is updated, visual metrics are cleared.
                item.copy(
                    dhash = null,
                    hasDhash = false,
                    sharpnessScore = null,
                    meanLuma = null,
                    shootingTimestamp = shootingDate.timestampMillis,
                    dateSource = shootingDate.source,
                    hasCaptureTime = shootingDate.hasCaptureTime,
                    captureTimeReason = shootingDate.captureTimeReason,
                    analysisVersion = CURRENT_ANALYSIS_VERSION,
                    isFullyAnalysed = true,
                )
            }
        } catch (e: CancellationException) {
            // Cancellation has to propagate. Without this clause, the Throwable catch below would
            // swallow it and mark the item as analysed.
            throw e
        } catch (t: Throwable) {
            // Skip any single broken media item so it cannot prevent the others from being analysed.
            Log.w("GroundhogViewModel", "Skipping failed media item ${item.id} (${item.displayName})", t)
            // The failed item keeps its fields and is only stamped with the analysis version.
            item.copy(
                analysisVersion = CURRENT_ANALYSIS_VERSION,
                isFullyAnalysed = true,
            )
        }
    }
