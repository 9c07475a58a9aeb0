package com.example.ui

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.DemoMediaGenerator
import com.example.model.MediaGroup
import com.example.model.MediaItem
import com.example.util.Formatters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class GroundhogCleanViewModel(
    application: Application,
    private val demoGenerator: DemoMediaGenerator
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(GroundhogUiState())
    val uiState: StateFlow<GroundhogUiState> = _uiState.asStateFlow()

    private var demoJob: Job? = null

    fun onItemsTrashed(trashedItems: List<MediaItem>) {
        if (trashedItems.isEmpty()) return

        // The list is passed to the record removal. The set gives constant-time membership checks
        // in the filters below.
        val trashedIds = trashedItems.map { it.id }
        val trashedIdSet = trashedIds.toHashSet()
        val freedSize = trashedItems.sumOf { it.sizeBytes }
        // Formatted before launch, so the text reflects exactly the items passed in.
        val formattedFreed = "Freed ${Formatters.formatMb(freedSize)}"

        viewModelScope.launch {
            // Records are removed before the remaining items are computed, so the trashed ids no
            // longer show up in the result.
            withContext(Dispatchers.IO) {
                removeTrashedRecords(trashedIds)
            }

            val updatedItems = withContext(Dispatchers.Default) {
                computeRemainingItems(trashedIdSet)
            }

            val currentState = _uiState.value
            // Group keys are kept even when their selection becomes empty.
            val updatedSelected = currentState.selectedIdsByGroup.mapValues { (_, ids) ->
                ids - trashedIdSet
            }
            // A custom group that loses all its items is dropped. Otherwise its total size is
            // recomputed from the surviving items.
            val updatedCustomGroup = currentState.customReviewGroup?.let { group ->
                val updatedGroupItems = group.items.filter { it.id !in trashedIdSet }
                if (updatedGroupItems.isEmpty()) null else group.copy(
                    items = updatedGroupItems,
                    totalSizeBytes = updatedGroupItems.sumOf { it.sizeBytes }
                )
            }

            _uiState.update {
                it.copy(
                    reviewItems = updatedItems,
                    selectedIdsByGroup = updatedSelected,
                    customReviewGroup = updatedCustomGroup,
                    freedText = formattedFreed
                )
            }

            // The selection is not preserved because the trashed items have changed the groups.
            recomputeAnalysisOutputs(updatedItems, preserveSelection = false)
        }
    }

    fun createDemoPhotos() {
        // A second tap while a run is active or still marked as generating is ignored, so only one
        // generation job exists at a time.
        if (demoJob?.isActive == true || _uiState.value.demoState.isGenerating) return
        
        val requestedPreset = _uiState.value.demoState.selectedPreset
        demoJob = viewModelScope.launch {
            // Counted from the per-item callback, so a cancelled or failed run can still report
            // how many items were kept.
            var finalCreatedCount = 0
            try {
                _uiState.update {
                    it.copy(
                        demoState = DemoGenerationState(
                            selectedPreset = requestedPreset,
                            isGenerating = true,
                            createdCount = 0,
                            targetCount = 0,
                            isSuccess = false,
                            message = "Checking free storage & RAM…",
                            isInsufficientSpace = false
                        )
                    )
                }

                val result = demoGenerator.generateDemoLibrary(
                    requestedPreset,
                    { finalCreatedCount++ },
                    { createdCount, targetCount ->
                        // Throttle progress updates to the first item, every fifth item and the last one
                        if (createdCount == 1 || createdCount % 5 == 0 || createdCount == targetCount) {
                            _uiState.update {
                                it.copy(
                                    demoState = it.demoState.copy(
                                        createdCount = createdCount,
                                        targetCount = targetCount
                                    )
                                )
                            }
                        }
                    }
                )

                _uiState.update {
                    it.copy(
                        demoState = DemoGenerationState(
                            selectedPreset = requestedPreset,
                            isGenerating = false,
                            createdCount = result.createdItems.size,
                            targetCount = result.totalTargetCount,
                            isSuccess = result.createdItems.isNotEmpty(),
                            message = result.summaryMessage,
                            isInsufficientSpace = result.insufficientSpace
                        )
                    )
                }
            } catch (e: CancellationException) {
                _uiState.update {
                    it.copy(
                        demoState = DemoGenerationState(
                            selectedPreset = requestedPreset,
                            isGenerating = false,
                            createdCount = finalCreatedCount,
                            targetCount = finalCreatedCount,
                            isSuccess = finalCreatedCount > 0,
                            message = if (finalCreatedCount > 0) "Cancelled demo generation ($finalCreatedCount items kept)." else "Cancelled demo generation.",
                            isInsufficientSpace = false
                        )
                    )
                }
            } catch (t: Throwable) {
                Log.w("GroundhogViewModel", "Demo generation failed", t)
                _uiState.update {
                    it.copy(
                        demoState = DemoGenerationState(
                            selectedPreset = requestedPreset,
                            isGenerating = false,
                            createdCount = finalCreatedCount,
                            targetCount = finalCreatedCount,
                            isSuccess = finalCreatedCount > 0,
                            message = t.localizedMessage ?: "Failed to generate demo photos",
                            isInsufficientSpace = true
                        )
                    )
                }
            }
        }
    }

    fun cancelDemoGeneration() {
        demoJob?.cancel()
    }

    fun getDemoDeleteUris(): List<Uri> {
        // Entries whose URI fails to parse are dropped, so this list can be shorter than
        // demoItems.
        return _uiState.value.demoItems.mapNotNull {
            runCatching { Uri.parse(it.uriString) }.getOrNull()
        }
    }

    fun onDemoMediaDeleted(deletedIds: List<Long>) {
        viewModelScope.launch {
            processDemoMediaDeleted(deletedIds)
        }
    }

    companion object {
        /**
         * Each level is used only when all earlier levels tie. The group id comes last, so two
         * distinct groups never compare as equal.
         */
        private val DUPLICATE_DETAIL_COMPARATOR = Comparator<Pair<GroupDetailsMetadata, MediaGroup>> { (metaA, groupA), (metaB, groupB) ->
            // HIGHEST PRIORITY: Hash distance (lower first)
            if (metaA.hashDistance != metaB.hashDistance) {
                return@Comparator metaA.hashDistance.compareTo(metaB.hashDistance)
            }
            // HIGH PRIORITY: Exact duplicates first
            if (metaA.isDuplicate != metaB.isDuplicate) {
                return@Comparator if (metaA.isDuplicate) -1 else 1
            }
            // MEDIUM PRIORITY: Time proximity (smaller gap first)
            if (metaA.timeDiff != metaB.timeDiff) {
                return@Comparator metaA.timeDiff.compareTo(metaB.timeDiff)
            }
            // TIE-BREAK 1: Newest items
            if (groupA.newestDate != groupB.newestDate) {
                return@Comparator groupB.newestDate.compareTo(groupA.newestDate) // Newer first
            }
            // TIE-BREAK 2: Storage Size (Larger first)
            if (groupA.totalSizeBytes != groupB.totalSizeBytes) {
                return@Comparator groupB.totalSizeBytes.compareTo(groupA.totalSizeBytes)
            }
            // TIE-BREAK 3: Group ID
            return@Comparator groupA.id.compareTo(groupB.id)
        }

        private val SIMILAR_DETAIL_COMPARATOR = Comparator<Pair<GroupDetailsMetadata, MediaGroup>> { (metaA, groupA), (metaB, groupB) ->
            // HIGHEST PRIORITY: Hash distance (lower first)
            if (metaA.hashDistance != metaB.hashDistance) {
                return@Comparator metaA.hashDistance.compareTo(metaB.hashDistance)
            }
            // Time difference (larger first)
            if (metaA.timeDiff != metaB.timeDiff) {
                return@Comparator metaB.timeDiff.compareTo(metaA.timeDiff)
            }
            // TIE-BREAK 1: Newest items
            if (groupA.newestDate != groupB.newestDate) {
                return@Comparator groupB.newestDate.compareTo(groupA.newestDate)
            }
            // TIE-BREAK 2: Storage Size
            if (groupA.totalSizeBytes != groupB.totalSizeBytes) {
                return@Comparator groupB.totalSizeBytes.compareTo(groupA.totalSizeBytes)
            }
            // TIE-BREAK 3: Group ID
            return@Comparator groupA.id.compareTo(groupB.id)
        }
    }
}
