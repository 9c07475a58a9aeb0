/*
 * Immutable snapshot of demo data generation: chosen preset, progress counts and an optional
 * status message flagged as error.
 */
package com.example.ui

import com.example.data.DemoSizePreset

/**
 * Defaults give an idle start: light preset, zero counts, no message.
 */
data class DemoGenerationState(
    val selectedPreset: DemoSizePreset = DemoSizePreset.LIGHT,
    val isGenerating: Boolean = false,
    val createdCount: Int = 0,
    val totalCount: Int = 0,
    val readyToAnalyse: Boolean = false,
    val statusMessage: String? = null,
    val isError: Boolean = false
)
