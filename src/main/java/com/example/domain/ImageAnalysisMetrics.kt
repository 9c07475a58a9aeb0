/*
 * Holds per-image analysis results; only the pixel dimensions are non-null.
 */
package com.example.domain

data class ImageAnalysisMetrics(
    val dhash: Long?,
    val sharpnessScore: Double?,
    val meanLuma: Double?,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val smallThumbPath: String?
)
