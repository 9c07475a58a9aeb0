/*
 * Rebuilds media groups from the items and pairs them with fun stats, which are recalculated on
 * request or otherwise reused from the current state.
 */
package com.example.ui

import com.example.domain.FunStatsCalculator
import com.example.domain.MediaAnalyzer
import com.example.model.FunStatsData
import com.example.model.MediaItem

fun recomputeAnalysisOutputs(
    items: List<MediaItem>,
    state: GroundhogUiState,
    includeFunStats: Boolean,
): Pair<MediaAnalyzer.AnalysisOutput, FunStatsData?> {
    val analysis = MediaAnalyzer.buildGroups(
        items = items,
        keeperChoices = state.keeperChoices,
        screenshotAgeFilter = state.screenshotAgeFilter
    )
    val computedFunStats = if (includeFunStats) {
        // Empty input gives null stats; otherwise the calculator gets the deduplicated items plus
        // the raw item count.
        if (items.isEmpty()) null else FunStatsCalculator.calculate(analysis.deduplicatedItems, items.size)
    } else {
        state.funStats
    }
    return analysis to computedFunStats
}
