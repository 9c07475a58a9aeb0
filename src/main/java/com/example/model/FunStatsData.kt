/*
 * Holds one immutable snapshot of media statistics: overall and per-type counts with byte totals,
 * text labels each paired with the items behind them, per-year bars, and a weekday-by-hour grid of
 * heat cells.
 */
package com.example.model

/**
 * The last two fields have defaults, so callers without capture-time data get zero and an empty
 * breakdown.
 */
data class FunStatsData(
    val totalUniqueCount: Int,
    val rawTotalCount: Int,
    val photoCount: Int,
    val photoBytes: Long,
    val videoCount: Int,
    val videoBytes: Long,
    val insightLine: String,
    val topBiggestVideos: List<MediaItem>,
    val busiestDayLabel: String,
    val busiestDayItems: List<MediaItem>,
    val topYearLabel: String,
    val topYearItems: List<MediaItem>,
    val topMonthLabel: String,
    val topMonthItems: List<MediaItem>,
    val longestStreakLabel: String,
    val longestStreakItems: List<MediaItem>,
    val biggestBurstLabel: String,
    val biggestBurstItems: List<MediaItem>,
    val oldestPhoto: MediaItem?,
    val unknownOrEstimatedItems: List<MediaItem>,
    val yearBars: List<YearBarData>,
    val weekdayHourGrid: List<List<HeatCellData>>,
    val withoutCaptureTimeCount: Int = 0,
    val captureTimeMissingBreakdown: List<Pair<CaptureTimeReason, Int>> = emptyList()
)
