/*
 * Holds one immutable snapshot of screen state: storage, permissions, analysis progress, media
 * groups, per-group selections, keeper choices, demo files and messages. Every field has a
 * default, so an empty state needs no arguments.
 */
package com.example.ui

import com.example.data.db.DemoMediaEntity
import com.example.model.AnalysisProgress
import com.example.model.DonutSegment
import com.example.model.FunStatsData
import com.example.model.MediaGroup
import com.example.model.MediaItem
import com.example.model.ScreenshotAgeFilter
import com.example.model.StorageSummary

/**
 * As a data class, updates go through copy and equality compares every constructor field.
 */
data class GroundhogUiState(
  val storageSummary: StorageSummary? = null,
  val permissionStatus: PermissionStatus = PermissionStatus(false, false),
  val permissionDenied: Boolean = false,
  val darkTheme: Boolean = true,
  val progress: AnalysisProgress = AnalysisProgress(),
  val allItems: List<MediaItem> = emptyList(),
  val groups: List<MediaGroup> = emptyList(),
  val donutSegments: List<DonutSegment> = emptyList(),
  val totalPotentialFreeBytes: Long = 0L,
  val funStats: FunStatsData? = null,
  val selectedIdsByGroup: Map<String, Set<Long>> = emptyMap(),
  val keeperChoices: Map<String, Long> = emptyMap(),
  val screenshotAgeFilter: ScreenshotAgeFilter = ScreenshotAgeFilter.SIX_MONTHS,
  val customReviewGroup: MediaGroup? = null,
  val lastFreedMessage: String? = null,
  val lastCrashTrace: String? = null,
  val errorMessage: String? = null,
  /** Synthetic demo files (DemoMediaEntity). */
  val demoItems: List<DemoMediaEntity> = emptyList(),
  /** UI state for demo file generation. */
  val demoState: DemoGenerationState = DemoGenerationState(),
) {
  /**
   * Recomputed from demoItems on each read, so it cannot go stale and stays out of equals and
   * copy.
   */
  val hasDemoFiles: Boolean get() = demoItems.isNotEmpty()
}
