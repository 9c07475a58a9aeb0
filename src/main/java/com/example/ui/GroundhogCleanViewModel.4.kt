package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.model.MediaGroup
import com.example.model.MediaGroupKind
import com.example.model.MediaItem
import com.example.model.MediaSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Selections under this id are held in memory only; selectRestInSet and clearGroupSelection skip
 * persisting them.
 */
private const val CUSTOM_STATS_GROUP_ID = "custom_stats_review"

class GroundhogCleanViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(GroundhogUiState(isLoading = true))
    fun selectRestInSet(groupId: String, set: MediaSet) {
        viewModelScope.launch {
            val currentSet = _uiState.value.selectedIdsByGroup[groupId].orEmpty()
            // Ensure the keeper is NOT in the selection, and all others ARE.
            val newSet = currentSet.toMutableSet().apply {
                // Ids outside this set are left as they were; for current {9, 2}, keeper 2 and
                // others 4, 6, the result is {9, 4, 6}.
                remove(set.keeper.id)
                addAll(set.others.map { it.id })
            }
            // State is updated before the IO write, so the UI shows the selection without waiting
            // on storage.
            _uiState.update { it.copy(selectedIdsByGroup = it.selectedIdsByGroup + (groupId to newSet)) }
            if (groupId != CUSTOM_STATS_GROUP_ID) {
                withContext(Dispatchers.IO) {
                    persistRestInSet(groupId, newSet)
                }
            }
        }
    }

    fun clearGroupSelection(groupId: String) {
        viewModelScope.launch {
            // Replace with empty set — ensures ALL items are deselected
            val newSet = emptySet<Long>()
            _uiState.update { it.copy(selectedIdsByGroup = it.selectedIdsByGroup + (groupId to newSet)) }
            if (groupId != CUSTOM_STATS_GROUP_ID) {
                withContext(Dispatchers.IO) {
                    clearPersistedGroupSelection(groupId)
                }
            }
        }
    }

    fun makeBestInSet(groupId: String, setKey: String, newKeeperId: Long) {
        viewModelScope.launch {
            val currentSet = _uiState.value.selectedIdsByGroup[groupId].orEmpty()
            val newSet = currentSet.toMutableSet().apply {
                // Only the new keeper is deselected; for current {3, 5, 7} and keeper 5, the
                // result is {3, 7}.
                remove(newKeeperId)
            }
            // Keyed by setKey, so a later choice for the same set replaces the earlier one.
            val updatedKeeperChoices = _uiState.value.keeperChoices + (setKey to newKeeperId)

            _uiState.update {
                it.copy(
                    selectedIdsByGroup = it.selectedIdsByGroup + (groupId to newSet),
                    keeperChoices = updatedKeeperChoices
                )
            }

            withContext(Dispatchers.IO) {
                persistBestInSet(groupId, setKey, newKeeperId, newSet)
            }

            // Re-evaluate sets since the keeper changed
            recomputeAnalysisOutputs(_uiState.value.allItems, false)
        }
    }

    fun openCustomStatsReview(
        title: String,
        subtitle: String,
        items: List<MediaItem>,
        kind: MediaGroupKind = MediaGroupKind.SOURCE_FOLDER
    ) {
        val group = MediaGroup(
            id = CUSTOM_STATS_GROUP_ID,
            title = title,
            subtitle = subtitle,
            kind = kind,
            items = items,
            totalBytes = items.sumOf { it.sizeBytes }
        )
        // Each review starts with an empty selection, so picks from an earlier review do not carry
        // over.
        _uiState.update { current ->
            current.copy(
                activeGroup = group,
                selectedIdsByGroup = current.selectedIdsByGroup + (CUSTOM_STATS_GROUP_ID to emptySet())
            )
        }
    }

}
