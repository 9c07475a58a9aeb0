package com.example.data

import android.net.Uri
import com.example.data.db.CachedMediaEntity
import com.example.model.CaptureTimeReason
import com.example.model.DateSource
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.SourceFolder

/**
 * Enum columns are stored as names. An unknown or renamed name falls back to a default (IMAGE,
 * OTHER, ESTIMATED, NO_EXIF_BLOCK) instead of throwing.
 */
fun CachedMediaEntity.toMediaItem() = MediaItem(
    id = mediaId,
    uri = Uri.parse(uriString),
    displayName = displayName,
    sizeBytes = sizeBytes,
    dateModifiedSec = dateModifiedSec,
    shootingTimestamp,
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
    shootingTimestamp,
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
 * lastSeen is stamped with the current wall-clock time on every conversion.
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
    lastSeen = System.currentTimeMillis()
)
