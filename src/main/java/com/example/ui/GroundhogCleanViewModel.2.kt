package com.example.ui

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.model.AnalysisProgress
import com.example.model.MediaItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

// Manages the background analysis worker and translates its state into reactive UI state.
class GroundhogCleanViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(GroundhogUiState())

    /** The most recently launched analysis worker, if any. */
    private var analysisJob: Job? = null

    /**
     * Written by callers and polled by the worker between batches, so the write must be visible
     * across threads.
     */
    @Volatile private var pauseRequested = false

    @Volatile private var stopRequested = false

    /**
     * Spawns (or resumes) the analysis worker.
     *
     * If a run is still active, only the pause flag is cleared. A new run first
     * restores previously analysed items from the cache and then analyses only the
     * remaining items, so progress starts from the cached count rather than zero.
     */
    fun startOrResumeAnalysis() {
        // A run that is still active is never relaunched; calling again only lifts a pause and
        // clears the stopping state, so one worker at a time owns itemsById.
        if (analysisJob?.isActive == true) {
            pauseRequested = false
            _uiState.update { it.copy(progress = it.progress.copy(isStopping = false)) }
            return
        }

        pauseRequested = false
        stopRequested  = false

        analysisJob = viewModelScope.launch {
            var totalItems        = 0
            var initialAnalysed   = 0
            var analysedNow       = 0
            var pendingBatches    = 0
            var skippedRecomputes = 0
            var lastRecomputeMs   = 0L

            try {
                // While inventory and cache load, the run shows as active but paused, so no
                // progress is shown before totals exist.
                _uiState.update {
                    it.copy(
                        progress = it.progress.copy(
                            isActive = true, isPaused = true,
                            isStopping = false, isStopped = false
                        )
                    )
                }

                val inventory = withContext(Dispatchers.IO) {
                    loadInventory(getApplication())
                }
                // Read cached results off the main thread.
                val cachedById = withContext(Dispatchers.IO) {
                    indexById(analysisStore.loadCachedResults())
                }

                // Merge the inventory with cached results and collect the unanalysed items.
                val (itemsById, pending) = withContext(Dispatchers.Default) {
                    mergeWithCache(inventory, cachedById)
                }

                totalItems      = itemsById.size
                // Progress starts from the cached count, e.g. 500 items with 120 pending starts at
                // 380 of 500.
                initialAnalysed = totalItems - pending.size

                val seedItems = withContext(Dispatchers.Default) { snapshotOf(itemsById) }
                _uiState.update {
                    it.copy(
                        progress = AnalysisProgress(
                            analysed   = initialAnalysed,
                            total      = totalItems,
                            isActive   = pending.isNotEmpty(),
                            isPaused   = false,
                            isStopping = false,
                            isStopped  = false,
                            isDone     = pending.isEmpty()
                        ),
                        sourceItems = seedItems
                    )
                }
                // Seed every card from cached data so previously analysed items appear instantly.
                recomputeAnalysisOutputs(seedItems, applyMissingDefaults = true, includeFunStats = true)

                // All items already cached. Nothing to compute.
                if (pending.isEmpty()) {
                    // The seeded progress already reports isDone, so no final update is needed
                    // here.
                    return@launch
                }

                val context = getApplication<Application>()

                // Only items that share an exact byte size are hashed up front.
                val collisionGroups = withContext(Dispatchers.Default) {
                    findSizeCollisions(itemsById)
                }

                if (collisionGroups.isNotEmpty()) {
                    val prehashedItems = mutableListOf<MediaItem>()
                    withContext(Dispatchers.IO) {
                        resolveSizeCollisions(
                            candidates   = collisionGroups,
                            store        = analysisStore,
                            context      = context,
                            itemsById    = itemsById,
                            prehashedOut = prehashedItems
                        )
                    }
                    // resolveSizeCollisions fills prehashedItems; hashes are saved and cards
                    // redrawn only when at least one item was hashed, without fun stats.
                    if (prehashedItems.isNotEmpty()) {
                        withContext(Dispatchers.IO) { applyHashUpdates(analysisStore, prehashedItems) }
                        val afterHash = withContext(Dispatchers.Default) {
                            hashSnapshotOf(itemsById)
                        }
                        recomputeAnalysisOutputs(
                            afterHash, applyMissingDefaults = true, includeFunStats = false
                        )
                    }
                }

                analysedNow       = 0
                pendingBatches    = 0
                skippedRecomputes = 0
                // The first 750 ms window is measured from the start of the batch pass, not from
                // the last seed redraw.
                lastRecomputeMs   = SystemClock.elapsedRealtime()

                val batches = withContext(Dispatchers.Default) { chunkIntoBatches(pending) }

                // Limits how many workers run at the same time.
                val batchSemaphore = Semaphore(2)

                for ((index, batch) in batches.withIndex()) {
                    // A pause is polled every 120 ms; a stop overrides a pause and ends the loop
                    // before the next batch.
                    while (pauseRequested && !stopRequested) delay(120)
                    if (stopRequested) break

                    // coroutineScope returns only after every child started inside analyseBatch
                    // has finished.
                    val results = coroutineScope {
                        analyseBatch(batch, itemsById, batchSemaphore, context)
                    }

                    // Results are merged into itemsById before saving and before any snapshot
                    // reads them.
                    results.forEach { enriched ->
                        itemsById[enriched.id] = enriched
                    }
                    withContext(Dispatchers.IO) {
                        saveBatchUpdates(analysisStore, results)
                    }

                    analysedNow += results.size
                    pendingBatches++
                    val done = (initialAnalysed + analysedNow).coerceAtMost(totalItems)
                    _uiState.update {
                        it.copy(progress = it.progress.copy(
                            analysed = done, total = totalItems
                        ))
                    }

                    // Apart from the first and last batch, recompute only after at least
                    // 4 batches and 750 ms since the previous recompute.
                    val nowMs    = SystemClock.elapsedRealtime()
                    val isLast   = index == batches.lastIndex
                    val elapsed  = nowMs - lastRecomputeMs
                    // With a redraw at batch 0, the next is due at batch 4 at the earliest, and
                    // only if 750 ms have also passed; the last batch always redraws.
                    val shouldRedraw = isLast || index == 0
                        || (pendingBatches >= 4 && elapsed >= 750L)

                    // Redraws are skipped once a stop is requested because the final snapshot
                    // below covers them.
                    if (shouldRedraw && !stopRequested) {
                        pendingBatches  = 0
                        lastRecomputeMs = nowMs
                        // Fun stats are included on every fourth redraw and on the last batch,
                        // then the count restarts.
                        skippedRecomputes++
                        val doFun = isLast || skippedRecomputes >= 4
                        if (doFun) skippedRecomputes = 0

                        // Snapshot off the main thread.
                        val snapshot = withContext(Dispatchers.Default) {
                            snapshotOf(itemsById)
                        }
                        _uiState.update { it.copy(sourceItems = snapshot) }
                        recomputeAnalysisOutputs(
                            snapshot,
                            applyMissingDefaults = true,
                            includeFunStats      = doFun
                        )
                    }

                    // A short pause between batches leaves room for UI work.
                    delay(20)
                    yield() // give other coroutines a chance to run
                }

                // Final snapshot after the batch pass ends.
                val finalSnapshot = withContext(Dispatchers.Default) {
                    snapshotOf(itemsById)
                }
                _uiState.update { it.copy(sourceItems = finalSnapshot) }
                recomputeAnalysisOutputs(
                    finalSnapshot, applyMissingDefaults = true, includeFunStats = true
                )

                val finalAnalysed = (initialAnalysed + analysedNow).coerceAtMost(totalItems)
                // A stop that arrives after every item was analysed is reported as done, not
                // stopped.
                val wasStopped    = stopRequested && finalAnalysed < totalItems
                _uiState.update {
                    it.copy(progress = AnalysisProgress(
                        analysed   = finalAnalysed,
                        total      = totalItems,
                        isActive   = false, isPaused = false, isStopping = false,
                        isStopped  = wasStopped, isDone = !wasStopped
                    ))
                }

            } catch (cancel: CancellationException) {
                // Cancellation is a normal flow control mechanism; must propagate.
                throw cancel
            } catch (throwable: Throwable) {
                Log.e("GroundhogViewModel", "Analysis worker error", throwable)
                // analysed, total, isStopped and isDone keep their last values after an error.
                _uiState.update {
                    it.copy(
                        progress = it.progress.copy(
                            isActive = false, isPaused = false, isStopping = false
                        ),
                        errorMessage = throwable.localizedMessage ?: "Failed to analyse media library."
                    )
                }
            }
        }
    }

}
