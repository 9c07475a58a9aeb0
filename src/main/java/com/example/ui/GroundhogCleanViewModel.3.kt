package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.model.MediaGroup
import com.example.model.ScreenshotAgeFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class GroundhogCleanViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(GroundhogUiState())

    @Volatile private var pauseRequested = false

    @Volatile private var stopRequested = false

    fun togglePauseAnalysis() {
        // Computed once so the volatile flag and the UI state get the same value.
        val nextPaused = !pauseRequested
        pauseRequested = nextPaused
        _uiState.update {
            it.copy(progress = it.progress.copy(isPaused = nextPaused))
        }
    }

    fun stopAndShowResults() {
        stopRequested = true
        pauseRequested = false
        _uiState.update {
            // 40 analysed of 100 sets finishedEarly true and isFinished false; with all 100
            // analysed it is the reverse.
            val wasPartial = it.progress.analysedCount < it.progress.totalCount
            it.copy(
                progress = it.progress.copy(
                    isAnalysing = false,
                    isPaused = false,
                    finishedEarly = wasPartial,
                    isFinished = it.progress.analysedCount >= it.progress.totalCount
                )
            )
        }
    }

    fun setScreenshotAgeFilter(filter: ScreenshotAgeFilter) {
        // The filter is stored before the launch, so the state already holds it when the recompute
        // starts.
        _uiState.update { it.copy(screenshotAgeFilter = filter) }
        viewModelScope.launch {
            recomputeAnalysisOutputs(_uiState.value.allItems, forceRecompute = false)
        }
    }

    fun toggleItemSelection(groupId: String, itemId: Long) {
        viewModelScope.launch {
            val currentMap = _uiState.value.selectedIdsByGroup
            val currentSelectedIds = currentMap[groupId] ?: emptySet()
            val nextSelected = !currentSelectedIds.contains(itemId)
            // Toggling flips membership, so a second call with the same id undoes the first.
            val nextIds = if (nextSelected) currentSelectedIds + itemId else currentSelectedIds - itemId
            _uiState.update { it.copy(selectedIdsByGroup = currentMap + (groupId to nextIds)) }
            // Selections in "custom_stats_review" stay in UI state only and are never persisted.
            if (groupId != "custom_stats_review") {
                withContext(Dispatchers.IO) {
                    persistItemSelection(groupId, itemId, nextSelected)
                }
            }
        }
    }

    fun selectAllSafeInGroup(group: MediaGroup) {
        viewModelScope.launch {
            val safeIds = withContext(Dispatchers.Default) { safeIdsInGroup(group) }
            // Replaces the group's whole selection with the safe ids rather than adding to it.
            _uiState.update { state ->
                state.copy(selectedIdsByGroup = state.selectedIdsByGroup + (group.id to safeIds))
            }
            if (group.id != "custom_stats_review") {
                withContext(Dispatchers.IO) {
                    persistSafeIds(group, safeIds)
                }
            }
        }
    }

    fun selectNonBestInSets(group: MediaGroup) {
        viewModelScope.launch {
            val safeIds = withContext(Dispatchers.Default) { nonBestIdsInGroup(group) }
            // Replaces the group's selection with the non-best ids, dropping any earlier picks in
            // that group.
            _uiState.update { state ->
                state.copy(selectedIdsByGroup = state.selectedIdsByGroup + (group.id to safeIds))
            }
            if (group.id != "custom_stats_review") {
                withContext(Dispatchers.IO) {
                    persistNonBestSelection(group, safeIds)
                }
            }
        }
    }

}
