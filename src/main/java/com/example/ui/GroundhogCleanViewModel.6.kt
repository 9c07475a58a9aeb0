package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.MediaCacheRepository
import com.example.domain.MediaAnalyzer
import com.example.model.MediaGroupKind
import com.example.model.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class GroundhogCleanViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = MediaCacheRepository(application)
    private val _uiState = MutableStateFlow(GroundhogUiState())

    fun dismissFreedBanner() {
        _uiState.update { it.copy(freedBanner = null) }
    }

    fun dismissCrashBanner() {
        _uiState.update { it.copy(crashBanner = null) }
    }

    fun showError(message: String) {
        _uiState.update { it.copy(error = message) }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    private suspend fun recomputeAnalysisOutputs(
        items: List<MediaItem>,
        applyMissingDefaults: Boolean,
        includeFunStats: Boolean = true
    ) {
        val currentState = _uiState.value
        val (out, stats) = withContext(Dispatchers.Default) {
            MediaAnalyzer.analyze(
                items = items,
                pendingGroupActions = currentState.pendingGroupActions,
                selectedIdsByGroup = currentState.selectedIdsByGroup
            ) to if (includeFunStats) {
                MediaAnalyzer.computeFunStats(items)
            } else {
                // When fun stats are skipped, the previous value is kept so the update below does
                // not clear it.
                currentState.funStats
            }
        }
        // Selection is read again here, not taken from the snapshot, so choices the user made
        // while analysis was running are kept.
        var selectionMap = _uiState.value.selectedIdsByGroup
        if (applyMissingDefaults) {
            val copiesGroup = out.allGroupsSorted.firstOrNull { it.kind == MediaGroupKind.COPIES }
            if (copiesGroup != null) {
                // Default selections are applied to the copies group only once and remembered in the repository.
                val defaults = withContext(Dispatchers.IO) {
                    val applied = repository.getInitializedGroups()
                    if (copiesGroup.id !in applied) {
                        val def = copiesGroup.defaultSelectedIds()
                        // Defaults are recorded before they are returned, so a later recompute for
                        // the same group id will not bring back selections the user has cleared.
                        repository.markGroupDefaultsApplied(copiesGroup.id, def)
                        def
                    } else null
                }
                if (defaults != null) {
                    // Map plus replaces any existing entry for this group id with the defaults.
                    selectionMap = selectionMap + (copiesGroup.id to defaults)
                }
            }
        }
        val summary = withContext(Dispatchers.IO) { summarizeStorage(items, currentState) }
        // A single update means observers see groups, donut segments and selection change
        // together.
        _uiState.update {
            it.copy(
                storageSummary = summary,
                groups = out.allGroupsSorted,
                cleanupDonutSegments = out.cleanupDonutSegments,
                totalPotentialFreeBytes = out.totalPotentialFreeBytes,
                funStats = stats,
                selectedIdsByGroup = selectionMap
            )
        }
    }

    private fun refreshStorageSummary(items: List<MediaItem>, hasMediaStats: Boolean) {
        // Both this and recomputeAnalysisOutputs write storageSummary, so whichever update
        // finishes last wins.
        viewModelScope.launch {
            val summary = withContext(Dispatchers.IO) { summarizeMediaStorage(items, hasMediaStats) }
            _uiState.update { it.copy(storageSummary = summary) }
        }
    }

    companion object
}
