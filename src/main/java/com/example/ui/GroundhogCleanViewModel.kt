/*
 * Drives the media cleanup screen around one MutableStateFlow of GroundhogUiState, which every
 * public action changes through copy inside update and which the UI reads through uiState. At
 * creation it reads the crash trace and the cached items, selections and keeper choices on the IO
 * dispatcher, seeds the cards, and starts an analysis run when any media read access is granted.
 * An analysis run scans the inventory, merges it with cached results, hashes items whose byte
 * sizes collide, and then analyses the rest in batches, saving each batch to the cache and
 * redrawing the cards at throttled points. The volatile pause and stop flags are set by UI calls
 * and read by the batch loop between batches. Selection changes update the state at once and are
 * written on the IO dispatcher, while demo generation runs in its own job and reports its progress
 * into demoState.
 */
package com.example.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.core.app.ActivityCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.DemoMediaGenerator
import com.example.data.DemoSizePreset
import com.example.data.MediaCacheRepository
import com.example.data.MediaStoreScanner
import com.example.data.StorageStatsProvider
import com.example.data.db.AppDatabase
import com.example.model.AnalysisProgress
import com.example.model.MediaGroup
import com.example.model.MediaGroupKind
import com.example.model.MediaItem
import com.example.model.MediaSet
import com.example.model.ScreenshotAgeFilter
import com.example.util.Formatters
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

/**
 * Group id of the ad hoc review group built by openCustomStatsReview; the toggle, select-all,
 * select-rest and clear methods below skip persisting selections under this id.
 */
private const val CUSTOM_STATS_GROUP_ID = "custom_stats_review"

/**
 * Every coroutine here runs in viewModelScope, so analysisJob and demoJob are cancelled together
 * with the model.
 */
class GroundhogCleanViewModel(application: Application) : AndroidViewModel(application) {
    private val db = AppDatabase.getInstance(application)
    
    // Core repositories & utilities
    @VisibleForTesting
    internal val repository = MediaCacheRepository(db)
    @VisibleForTesting
    internal val storageStatsProvider = StorageStatsProvider(application)
    @VisibleForTesting
    internal val scanner = MediaStoreScanner(application)
    private val demoGenerator = DemoMediaGenerator(application)

    /**
     * Handle to the current analysis run: startOrResumeAnalysis uses it to choose between lifting
     * a pause and launching a new run, and a new run cancels and joins it before doing anything
     * else.
     */
    private var analysisJob: Job? = null
    /**
     * Handle to the demo generation run; createDemoPhotos checks it to refuse a second run, and
     * cancelDemoGeneration cancels it.
     */
    private var demoJob: Job? = null

    /**
     * Written by UI calls and read inside the analysis coroutine, hence volatile; while it is
     * true, the batch loop polls every 120 ms before it starts the next batch.
     */
    @Volatile
    internal var pauseRequested = false
    /**
     * When true, the batch loop breaks before its next batch, skips throttled redraws and reports
     * a partial result if fewer than all items were analysed.
     */
    @Volatile
    internal var stopRequested = false

    // Core mutable state machine stateflow
    @VisibleForTesting
    internal val _uiState = MutableStateFlow(GroundhogUiState())
    /**
     * Read-only view for the UI; all writes go through _uiState.update, which applies each change
     * atomically to the latest state even when several coroutines write at once.
     */
    val uiState: StateFlow<GroundhogUiState> = _uiState.asStateFlow()

    companion object {
        private const val TAG = "GroundhogViewModel"
        internal const val BATCH_SIZE = 6
        // Permit count of the semaphore handed to analyseBatch, so no more than two permits can be
        // held at once.
        private const val MAX_ANALYSIS_PARALLELISM = 2
        // Same string as the file-level CUSTOM_STATS_GROUP_ID, exposed publicly through the
        // companion.
        const val CUSTOM_REVIEW_ID = "custom_stats_review"
    }

    /**
     * The demo flow collector and the start-up load run as separate coroutines; a failure upstream
     * of the demo flow goes to handleDemoMediaFlowError through catch and does not stop the load.
     */
    init {
        // Observe demo pool directly from db
        viewModelScope.launch {
            repository.demoMediaFlow
                .catch { e -> handleDemoMediaFlowError(e) }
                .collect { items -> emitDemoMedia(this@GroundhogCleanViewModel, items) }
        }
        loadInitialCacheAndStart()
    }

    /**
     * Returns the permissions to request on the running API level: images, video and user-selected
     * visual media from API 34; images and video on API 33; and the legacy storage read below
     * that.
     */
    fun requiredMediaPermissions(): Array<String> {
        // Levels are tested from the highest down, so an API 34 device takes this branch and not
        // the API 33 one.
        return if (Build.VERSION.SDK_INT >= 34) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            )
        } else if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            )
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * Records that the prompt was shown at least once, which isPermissionPermanentlyDenied needs
     * because the rationale check alone cannot tell a first request from a permanent denial.
     */
    fun markPermissionRequested() {
        prefs.edit().putBoolean("asked_media_permission", true).apply()
    }

    /**
     * Lazy, so the preferences file is opened on first use; markPermissionRequested and
     * isPermissionPermanentlyDenied share the same key in it.
     */
    private val prefs by lazy {
        getApplication<Application>().getSharedPreferences("groundhog_prefs", Context.MODE_PRIVATE)
    }

    /**
     * Determines if permission can be asked again via dialog or if user must go to settings.
     */
    fun isPermissionPermanentlyDenied(activity: Activity): Boolean {
        // Any granted access, full or partial, means the user is not blocked, so there is no need
        // to send them to settings.
        if (checkPermissionStatus().hasAnyAccess) return false
        
        val hasAsked = prefs.getBoolean("asked_media_permission", false)
        // Before the first request the rationale check also returns false, so without this flag a
        // fresh install would be reported as permanently denied.
        if (!hasAsked) return false

        // On API 33 and above only images and video are tested here, so the user-selected
        // permission plays no part in this decision.
        val perms = if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        
        // shouldShowRequestPermissionRationale returns false for both:
        // 1. "Never ask again" state
        // 2. First time asking (but not denied yet)
        //Since we know we've asked, if rationale is false, it's permanently denied.
        return perms.all { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
    }

    /**
     * Check current availability of read access
     */
    fun checkPermissionStatus(): PermissionStatus {
        val app = getApplication<Application>()
        // Example: on API 34 with only user-selected access, hasImages and hasVideos are false and
        // hasVisual is true, which gives full false and partial true; with both images and video
        // granted, partial is false whatever hasVisual is.
        return if (Build.VERSION.SDK_INT >= 33) {
            val hasImages = androidx.core.content.ContextCompat.checkSelfPermission(app, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
            val hasVideos = androidx.core.content.ContextCompat.checkSelfPermission(app, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
            // Below API 34 this permission does not exist, so it counts as not granted.
            val hasVisual = if (Build.VERSION.SDK_INT >= 34) {
                androidx.core.content.ContextCompat.checkSelfPermission(app, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED
            } else false
            
            // Any partial grant (user-selected, or only one media type) counts as limited access
            PermissionStatus(
                hasFullAccess = hasImages && hasVideos,
                hasPartialAccess = !(hasImages && hasVideos) && (hasVisual || hasImages || hasVideos)
            )
        } else {
            // Before API 33 one storage permission covers all media, so access is either full or
            // none and never partial.
            val grant = androidx.core.content.ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            PermissionStatus(hasFullAccess = grant, hasPartialAccess = false)
        }
    }

    private fun loadInitialCacheAndStart() {
        viewModelScope.launch {
            // Permission is read first, so the stored status and the start decision at the end use
            // the same value.
            val status = checkPermissionStatus()
            val crashTrace = withContext(Dispatchers.IO) {
                // The crash file is read and cleared once, on the IO dispatcher.
                readAndClearCrashTrace(this@GroundhogCleanViewModel)
            }
            // The banner field is set only when a trace was found; dismissCrashBanner clears it
            // again.
            if (crashTrace != null) {
                _uiState.update { it.copy(lastCrashTrace = crashTrace) }
            }
            // loadInitialCache returns a triple of cached items, per-group selections and keeper
            // choices, which the next update writes together with the permission status so items
            // and their selections appear in the same state.
            val (cachedItems, selections, keepers) = withContext(Dispatchers.IO) {
                loadInitialCache(this@GroundhogCleanViewModel)
            }
            
            _uiState.update {
                it.copy(
                    permissionStatus = status,
                    allItems = cachedItems,
                    selectedIdsByGroup = selections,
                    keeperChoices = keepers
                )
            }

            // Cached items rebuild groups, donut and fun stats without default selections, because
            // the stored selections were just restored; with no cache, only the storage summary is
            // refreshed.
            if (cachedItems.isNotEmpty()) {
                recomputeAnalysisOutputs(cachedItems, applyMissingDefaults = false, includeFunStats = true)
            } else {
                refreshStorageSummary(cachedItems, hasMediaStats = status.hasAnyAccess)
            }
            
            // Analysis starts only with some read access; without it the screen keeps showing the
            // cached view.
            if (status.hasAnyAccess) {
                startOrResumeAnalysis()
            }
        }
    }

    /**
     * Refresh on window resume, detecting changes after returning from Permission prompt/Settings
     */
    fun refreshPermissionOnResume() {
        // The old access is read before the update, so a grant made in system settings shows up as
        // a change below.
        val status = checkPermissionStatus()
        val hadAccess = _uiState.value.permissionStatus.hasAnyAccess
        _uiState.update {
            it.copy(
                permissionStatus = status,
                permissionDenied = if (status.hasAnyAccess) false else it.permissionDenied
            )
        }
        val demoState = _uiState.value.demoState
        // Without access, or while demo media is being generated or waiting for analyseDemoNow,
        // only the summary is refreshed and no run starts on its own.
        if (!status.hasAnyAccess || demoState.isGenerating || demoState.readyToAnalyse) {
            refreshStorageSummary(_uiState.value.allItems, status.hasAnyAccess)
            return
        }
        // A run starts when access was just gained or nothing is loaded yet; otherwise the current
        // results stay. If a run is already active, startOrResumeAnalysis only lifts its pause.
        if (!hadAccess || _uiState.value.allItems.isEmpty()) startOrResumeAnalysis()
        else refreshStorageSummary(_uiState.value.allItems, status.hasAnyAccess)
    }

    /**
     * Explicitly called by activity when user declines or approves media permission in-app
     */
    fun onPermissionResult() {
        val status = checkPermissionStatus()
        // A grant clears the denied flag and any error; a refusal sets permissionDenied and keeps
        // the other fields as they are.
        if (status.hasAnyAccess) {
            _uiState.update {
                it.copy(
                    permissionStatus = status,
                    permissionDenied = false,
                    errorMessage = null
                )
            }
            val demoState = _uiState.value.demoState
            // A finished demo set waiting for the user is left for analyseDemoNow to start.
            if (!demoState.isGenerating && !demoState.readyToAnalyse) {
                startOrResumeAnalysis()
            }
        } else {
            _uiState.update { it.copy(permissionStatus = status, permissionDenied = true) }
        }
    }

    fun setDarkTheme(dark: Boolean) {
        _uiState.update { it.copy(darkTheme = dark) }
    }

    fun setDemoSizePreset(preset: DemoSizePreset) {
        // Ignored during generation, so the shown preset stays the one the running job captured.
        if (_uiState.value.demoState.isGenerating) return
        // An error message is cleared together with the error flag, while a normal status message
        // is kept.
        _uiState.update {
            it.copy(
                demoState = it.demoState.copy(
                    selectedPreset = preset,
                    statusMessage = if (it.demoState.isError) null else it.demoState.statusMessage,
                    isError = false
                )
            )
        }
    }

    fun analyseDemoNow() {
        // readyToAnalyse is cleared before the permission check, so without access the prompt goes
        // away but no run starts.
        _uiState.update {
            it.copy(demoState = it.demoState.copy(readyToAnalyse = false, isError = false))
        }
        if (!checkPermissionStatus().hasAnyAccess) return
        startOrResumeAnalysis()
    }

    /**
     * Spawns (or resumes) the analysis worker.
     *
     * If a run is still active, only the pause flag is cleared. A new run first
     * restores previously analysed items from the cache and then analyses only the
     * remaining items, so progress starts from the cached count rather than zero.
     */
    fun startOrResumeAnalysis() {
        // A run that is still active and not stopping is never relaunched; calling again only lifts
        // a pause, so one worker at a time owns itemsById. A stopping run is ended first.
        if (analysisJob?.isActive == true && !stopRequested) {
            // Clearing the flag lets the loop leave its 120 ms wait before the next batch.
            pauseRequested = false
            _uiState.update { it.copy(progress = it.progress.copy(isPaused = false)) }
            return
        }

        // The old job is kept so the new coroutine can cancel and join it first; a stopping run
        // therefore finishes before the new one reads the inventory and cache.
        val stopping = analysisJob
        pauseRequested = false
        // Both flags are reset before launch, so a stop meant for the old run does not end the new
        // one.
        stopRequested  = false

        analysisJob = viewModelScope.launch {
            // Because of this join, at most one run updates the cache and the progress at a time.
            stopping?.cancelAndJoin()
            // These counters are local to the run; analysedNow counts only items analysed in this
            // run and is added to initialAnalysed for the progress shown.
            var totalItems        = 0
            var initialAnalysed   = 0
            var analysedNow       = 0
            var pendingBatches    = 0
            var redrawsSinceFunStats = 0
            var lastRecomputeMs   = 0L

            try {
                // isPaused is shown as true while the inventory is scanned and merged; the
                // progress written after the merge replaces it.
                _uiState.update {
                    it.copy(
                        progress = it.progress.copy(
                            isRunning = true, isPaused = true, isStoppedEarly = false
                        )
                    )
                }

                // Scanning and cache reads run on IO and the merge on Default, so the main thread
                // only applies their results.
                val inventory = withContext(Dispatchers.IO) {
                    scanInventory()
                }
                // Read cached results off the main thread.
                val cachedById = withContext(Dispatchers.IO) {
                    loadCachedById(inventory)
                }

                // Merge the inventory with cached results and collect the unanalysed items.
                val (itemsById, pending) = withContext(Dispatchers.Default) {
                    mergeCachedInventory(inventory, cachedById)
                }

                // Example: 1,000 items with 250 pending gives initialAnalysed 750, so progress
                // starts at 750 of 1,000 rather than at zero.
                totalItems      = itemsById.size
                initialAnalysed = totalItems - pending.size

                // seedItems goes into allItems in the same update that sets the new progress, so
                // the counts and the list change together.
                val seedItems = withContext(Dispatchers.Default) { initialSnapshot(itemsById) }
                _uiState.update {
                    it.copy(
                        progress = AnalysisProgress(
                            analysedCount  = initialAnalysed,
                            totalCount     = totalItems,
                            isRunning      = pending.isNotEmpty(),
                            isPaused       = false,
                            isStoppedEarly = false,
                            isUpToDate     = pending.isEmpty()
                        ),
                        allItems = seedItems
                    )
                }
                // Seed every card from cached data so previously analysed items appear instantly.
                recomputeAnalysisOutputs(seedItems, applyMissingDefaults = true, includeFunStats = true)

                // All items already cached. Nothing to compute.
                if (pending.isEmpty()) {
                    // Leaving here keeps the state from above: isRunning false and isUpToDate
                    // true.
                    return@launch
                }

                // The application context, not an activity, is passed to the hashing and batch
                // helpers.
                val context = getApplication<Application>()

                // Only items that share an exact byte size are hashed up front.
                val collisionItems = withContext(Dispatchers.Default) {
                    sizeCollisionItems(itemsById)
                }

                if (collisionItems.isNotEmpty()) {
                    // hashSizeCollisions fills this list, and itemsById goes in as mergedMap.
                    val prehashedItems = mutableListOf<MediaItem>()
                    withContext(Dispatchers.IO) {
                        hashSizeCollisions(
                            sizeCollisionItems = collisionItems.toMutableList(),
                            model              = this@GroundhogCleanViewModel,
                            appContext         = context,
                            mergedMap          = itemsById,
                            hashedUpdates      = prehashedItems
                        )
                    }
                    // hashSizeCollisions fills prehashedItems; hashes are saved and cards
                    // redrawn only when at least one item was hashed, without fun stats.
                    if (prehashedItems.isNotEmpty()) {
                        withContext(Dispatchers.IO) { saveHashedUpdates(prehashedItems) }
                        val afterHash = withContext(Dispatchers.Default) {
                            hashSnapshot(itemsById)
                        }
                        recomputeAnalysisOutputs(
                            afterHash, applyMissingDefaults = true, includeFunStats = false
                        )
                    }
                }

                // The counters are reset and the redraw clock starts right before the loop, so
                // time spent hashing does not count toward the 750 ms gap.
                analysedNow       = 0
                pendingBatches    = 0
                redrawsSinceFunStats = 0
                lastRecomputeMs   = SystemClock.elapsedRealtime()

                // chunkUnanalysed splits pending into the batches that the loop walks in order;
                // index 0 and lastIndex force redraws below.
                val batches = withContext(Dispatchers.Default) { chunkUnanalysed(pending) }

                // Limits how many workers run at the same time.
                val batchSemaphore = Semaphore(MAX_ANALYSIS_PARALLELISM)

                for ((index, batch) in batches.withIndex()) {
                    // Pause is checked only between batches, so a batch already in progress
                    // finishes before the loop starts waiting.
                    while (pauseRequested && !stopRequested) delay(120)
                    // A stop seen here jumps to the final snapshot, so the batches already saved
                    // are still shown.
                    if (stopRequested) break

                    // coroutineScope returns only once any children started in its scope have
                    // finished, and a failure there reaches the catch below.
                    val results = coroutineScope {
                        analyseBatch(batch, itemsById, batchSemaphore, context)
                    }

                    // Enriched items replace their entries by id, so later snapshots show the
                    // analysed version.
                    results.forEach { enriched ->
                        itemsById[enriched.id] = enriched
                    }
                    // Each batch is written to the cache before progress moves on, so the next run
                    // loads these items as cached and does not analyse them again.
                    withContext(Dispatchers.IO) {
                        upsertCachedBatch(results)
                    }

                    // coerceAtMost caps the count at the total; for example, 750 cached plus 260
                    // analysed shows 1,000, not 1,010.
                    analysedNow += results.size
                    pendingBatches++
                    val done = (initialAnalysed + analysedNow).coerceAtMost(totalItems)
                    _uiState.update {
                        it.copy(progress = it.progress.copy(
                            analysedCount = done, totalCount = totalItems
                        ))
                    }

                    // Apart from the first and last batch, recompute only after at least
                    // 4 batches and 750 ms since the previous recompute.
                    val nowMs    = SystemClock.elapsedRealtime()
                    val isLast   = index == batches.lastIndex
                    val elapsed  = nowMs - lastRecomputeMs
                    // Example with batches 0 to 9: batch 0 redraws; pendingBatches reaches 4 at
                    // batch 4, which redraws only if 750 ms have passed, or else a later batch
                    // tries again; batch 9 always redraws.
                    val shouldRedraw = isLast || index == 0
                        || (pendingBatches >= 4 && elapsed >= 750L)

                    // Once a stop is requested, redraws are skipped because the final snapshot
                    // after the loop covers them.
                    if (shouldRedraw && !stopRequested) {
                        pendingBatches  = 0
                        lastRecomputeMs = nowMs
                        // Fun stats come with every fourth redraw and with the last batch; for
                        // example, redraws 1 to 3 skip them and redraw 4 includes them and resets
                        // the counter.
                        redrawsSinceFunStats++
                        val doFun = isLast || redrawsSinceFunStats >= 4
                        if (doFun) redrawsSinceFunStats = 0

                        // Snapshot off the main thread.
                        val snapshot = withContext(Dispatchers.Default) {
                            snapshot(itemsById)
                        }
                        // allItems is stored before the recompute, so the list and the cards built
                        // from it match.
                        _uiState.update { it.copy(allItems = snapshot) }
                        recomputeAnalysisOutputs(
                            snapshot,
                            applyMissingDefaults = true,
                            includeFunStats      = doFun
                        )
                    }

                    // A 20 ms delay between batches spaces out the state updates.
                    delay(20)
                    yield() // give other coroutines a chance to run
                }

                // Final snapshot after the batch pass ends.
                val finalSnapshot = withContext(Dispatchers.Default) {
                    finalSnapshot(itemsById)
                }
                // This also runs after a stop ends the loop early, so partial results are shown
                // with fun stats.
                _uiState.update { it.copy(allItems = finalSnapshot) }
                recomputeAnalysisOutputs(
                    finalSnapshot, applyMissingDefaults = true, includeFunStats = true
                )

                val finalAnalysed = (initialAnalysed + analysedNow).coerceAtMost(totalItems)
                // Example: a stop at 900 of 1,000 gives isStoppedEarly true, while a stop that
                // arrives after the last batch has finished counts as up to date.
                val wasStopped    = stopRequested && finalAnalysed < totalItems
                _uiState.update {
                    it.copy(progress = AnalysisProgress(
                        analysedCount  = finalAnalysed,
                        totalCount     = totalItems,
                        isRunning      = false, isPaused = false,
                        isStoppedEarly = wasStopped, isUpToDate = !wasStopped
                    ))
                }

            } catch (cancel: CancellationException) {
                // Cancellation is a normal flow control mechanism; must propagate.
                throw cancel
            } catch (throwable: Throwable) {
                // The error is logged and shown through errorMessage rather than rethrown.
                Log.e(TAG, "Analysis worker error", throwable)
                // The counts, isStoppedEarly and isUpToDate keep their last values after an error.
                _uiState.update {
                    it.copy(
                        progress = it.progress.copy(
                            isRunning = false, isPaused = false
                        ),
                        errorMessage = throwable.localizedMessage ?: "Failed to analyse media library."
                    )
                }
            }
        }
    }

    fun togglePauseAnalysis() {
        // Flips the flag that the batch loop polls; with no run active, only the shown isPaused
        // changes.
        val nextPaused = !pauseRequested
        pauseRequested = nextPaused
        _uiState.update {
            it.copy(progress = it.progress.copy(isPaused = nextPaused))
        }
    }

    fun stopAndShowResults() {
        // Progress is marked finished at once, without waiting for the loop; the loop breaks at
        // its next check and then writes its own final counts.
        stopRequested = true
        // Clearing pause lets a paused loop leave its wait and see the stop.
        pauseRequested = false
        _uiState.update {
            // 40 analysed of 100 sets isStoppedEarly true and isUpToDate false; with all 100
            // analysed it is the reverse.
            val wasPartial = it.progress.analysedCount < it.progress.totalCount
            it.copy(
                progress = it.progress.copy(
                    isRunning = false,
                    isPaused = false,
                    isStoppedEarly = wasPartial,
                    isUpToDate = it.progress.analysedCount >= it.progress.totalCount
                )
            )
        }
    }

    fun setScreenshotAgeFilter(filter: ScreenshotAgeFilter) {
        // The filter is stored before the recompute reads the current state, so the rebuild sees
        // the new value.
        _uiState.update { it.copy(screenshotAgeFilter = filter) }
        viewModelScope.launch {
            recomputeAnalysisOutputs(_uiState.value.allItems, applyMissingDefaults = false)
        }
    }

    fun toggleItemSelection(groupId: String, itemId: Long) {
        viewModelScope.launch {
            val currentMap = _uiState.value.selectedIdsByGroup
            val currentSelectedIds = currentMap[groupId] ?: emptySet()
            // Example: with {3, 5} selected, toggling 5 gives {3} and persists false, while
            // toggling 7 gives {3, 5, 7} and persists true.
            val nextSelected = !currentSelectedIds.contains(itemId)
            val nextIds = if (nextSelected) currentSelectedIds + itemId else currentSelectedIds - itemId
            _uiState.update { it.copy(selectedIdsByGroup = currentMap + (groupId to nextIds)) }
            // The custom review group lives only in memory, so its toggles are not persisted.
            if (groupId != CUSTOM_STATS_GROUP_ID) {
                withContext(Dispatchers.IO) {
                    persistItemSelection(this@GroundhogCleanViewModel, groupId, itemId, nextSelected)
                }
            }
        }
    }

    fun selectAllSafeInGroup(group: MediaGroup) {
        viewModelScope.launch {
            // The safe ids, computed on Default, replace the group's whole selection rather than
            // being added to it.
            val safeIds = withContext(Dispatchers.Default) { selectAllSafeIds(group) }
            _uiState.update { state ->
                state.copy(selectedIdsByGroup = state.selectedIdsByGroup + (group.id to safeIds))
            }
            if (group.id != CUSTOM_STATS_GROUP_ID) {
                withContext(Dispatchers.IO) {
                    // Fully qualified so that it calls the package-level function of the same name
                    // and does not recurse into this method.
                    com.example.ui.selectAllSafeInGroup(this@GroundhogCleanViewModel, group, safeIds)
                }
            }
        }
    }

    fun selectNonBestInSets(group: MediaGroup) {
        viewModelScope.launch {
            // The computed ids replace the group's whole selection.
            val safeIds = withContext(Dispatchers.Default) { nonRecentOtherIds(group) }
            _uiState.update { state ->
                state.copy(selectedIdsByGroup = state.selectedIdsByGroup + (group.id to safeIds))
            }
            if (group.id != CUSTOM_STATS_GROUP_ID) {
                withContext(Dispatchers.IO) {
                    // Fully qualified so that it calls the package-level function of the same name
                    // and does not recurse into this method.
                    com.example.ui.selectNonBestInSets(this@GroundhogCleanViewModel, group, safeIds)
                }
            }
        }
    }

    fun selectRestInSet(groupId: String, set: MediaSet) {
        viewModelScope.launch {
            // Selections from other sets in the same group are kept; only the keeper is removed
            // and this set's others are added.
            val currentSet = _uiState.value.selectedIdsByGroup[groupId].orEmpty()
            // Ensure the keeper is NOT in the selection, and all others ARE.
            val newSet = currentSet.toMutableSet().apply {
                remove(set.keeper.id)
                addAll(set.others.map { it.id })
            }
            _uiState.update { it.copy(selectedIdsByGroup = it.selectedIdsByGroup + (groupId to newSet)) }
            if (groupId != CUSTOM_STATS_GROUP_ID) {
                withContext(Dispatchers.IO) {
                    setRestInSet(groupId, newSet)
                }
            }
        }
    }

    fun clearGroupSelection(groupId: String) {
        viewModelScope.launch {
            // Replace with empty set — ensures ALL items are deselected
            _uiState.update { it.copy(selectedIdsByGroup = it.selectedIdsByGroup + (groupId to emptySet())) }
            if (groupId != CUSTOM_STATS_GROUP_ID) {
                withContext(Dispatchers.IO) {
                    clearStoredGroupSelection(this@GroundhogCleanViewModel, groupId)
                }
            }
        }
    }

    fun makeBestInSet(groupId: String, setKey: String, newKeeperId: Long) {
        viewModelScope.launch {
            val currentSet = _uiState.value.selectedIdsByGroup[groupId].orEmpty()
            // Only the new keeper leaves the selection; every other selected id stays, including
            // the old keeper if it was selected.
            val newSet = currentSet.toMutableSet().apply {
                remove(newKeeperId)
            }
            // keeperChoices maps a set key to the chosen id and is part of the state that the
            // recompute below reads.
            val updatedKeeperChoices = _uiState.value.keeperChoices + (setKey to newKeeperId)

            _uiState.update {
                it.copy(
                    selectedIdsByGroup = it.selectedIdsByGroup + (groupId to newSet),
                    keeperChoices = updatedKeeperChoices
                )
            }

            withContext(Dispatchers.IO) {
                // The old and new selections and the keeper choice go to saveBestInSet in one IO
                // call, whatever the group id.
                saveBestInSet(currentSet, newSet, groupId, setKey, newKeeperId)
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
        // totalBytes is summed from the given items, and the fixed custom id means opening another
        // review replaces the previous group.
        val group = MediaGroup(
            id = CUSTOM_STATS_GROUP_ID,
            title = title,
            subtitle = subtitle,
            kind = kind,
            items = items,
            totalBytes = items.sumOf { it.sizeBytes }
        )
        // The group's selection is reset to empty each time, so nothing carries over from an
        // earlier review.
        _uiState.update { current ->
            current.copy(
                customReviewGroup = group,
                selectedIdsByGroup = current.selectedIdsByGroup + (CUSTOM_STATS_GROUP_ID to emptySet())
            )
        }
    }

    fun onItemsTrashed(trashedItems: List<MediaItem>) {
        // Empty input returns before anything is launched.
        if (trashedItems.isEmpty()) return

        val trashedIds = trashedItems.map { it.id }
        // A hash set keeps the membership tests in the filters below cheap.
        val trashedIdSet = trashedIds.toHashSet()
        val freedSize = trashedItems.sumOf { it.sizeBytes }
        // Formatted once up front; the message stays in lastFreedMessage until dismissFreedBanner
        // clears it.
        val formattedFreed = "Freed ${Formatters.formatMb(freedSize)}"

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The repository removal finishes before the in-memory state is touched.
                removeTrashed(trashedIds)
            }

            // source is captured so the update can tell whether allItems was replaced while
            // remainingAfterTrash ran.
            val source = _uiState.value.allItems
            val updatedItems = withContext(Dispatchers.Default) {
                remainingAfterTrash(this@GroundhogCleanViewModel, trashedIdSet)
            }

            val currentState = _uiState.value
            // Trashed ids are removed from every group's selection; in groups that never held them
            // this changes nothing.
            val updatedSelected = currentState.selectedIdsByGroup.mapValues { (_, ids) ->
                ids - trashedIdSet
            }
            // A custom review group left with no items is closed by setting it to null.
            val updatedCustomGroup = currentState.customReviewGroup?.let { group ->
                val updatedGroupItems = group.items.filter { it.id !in trashedIdSet }
                if (updatedGroupItems.isEmpty()) null else group.copy(
                    items = updatedGroupItems,
                    totalBytes = updatedGroupItems.sumOf { it.sizeBytes }
                )
            }

            // updateAndGet returns the state actually written, so the recompute uses the list that
            // was stored.
            val updated = _uiState.updateAndGet {
                it.copy(
                    // A list that another coroutine replaced meanwhile is filtered anew, so its
                    // changes stay.
                    allItems = if (it.allItems === source) updatedItems
                    else it.allItems.filterNot { item -> item.id in trashedIdSet },
                    selectedIdsByGroup = updatedSelected,
                    customReviewGroup = updatedCustomGroup,
                    lastFreedMessage = formattedFreed
                )
            }

            recomputeAnalysisOutputs(updated.allItems, applyMissingDefaults = false)
        }
    }

    fun createDemoPhotos() {
        // Both the job and the flag are checked, so a second tap during generation is ignored.
        if (demoJob?.isActive == true || _uiState.value.demoState.isGenerating) return
        
        // The preset is captured before launch, so every state written by this run names the same
        // preset.
        val requestedPreset = _uiState.value.demoState.selectedPreset
        demoJob = viewModelScope.launch {
            // Counts the items passed to onDemoItemCreated; the cancel and error branches read it
            // to report how many were kept.
            val createdSoFar = AtomicInteger()
            try {
                _uiState.update {
                    it.copy(
                        demoState = DemoGenerationState(
                            selectedPreset = requestedPreset,
                            isGenerating = true,
                            createdCount = 0,
                            totalCount = 0,
                            readyToAnalyse = false,
                            statusMessage = "Checking free storage & RAM…",
                            isError = false
                        )
                    )
                }

                // The generator gets two callbacks: one for each created entity, and one with the
                // created and target counts.
                val result = demoGenerator.generateDemoLibrary(
                    requestedPreset,
                    { entity -> onDemoItemCreated(createdSoFar, this@GroundhogCleanViewModel, entity) },
                    { createdCount, targetCount ->
                        // Throttle progress updates to the first item, every fifth item and the last one
                        if (createdCount == 1 || createdCount % 5 == 0 || createdCount == targetCount) {
                            // Example: with a target of 12, updates go out at 1, 5, 10 and 12.
                            _uiState.update {
                                it.copy(
                                    demoState = it.demoState.copy(
                                        createdCount = createdCount,
                                        totalCount = targetCount
                                    )
                                )
                            }
                        }
                    }
                )

                // isError follows insufficientSpace only, and readyToAnalyse is true when at least
                // one item was created.
                _uiState.update {
                    it.copy(
                        demoState = DemoGenerationState(
                            selectedPreset = requestedPreset,
                            isGenerating = false,
                            createdCount = result.createdItems.size,
                            totalCount = result.totalTargetCount,
                            readyToAnalyse = result.createdItems.isNotEmpty(),
                            statusMessage = result.summaryMessage,
                            isError = result.insufficientSpace
                        )
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is turned into a final state here; totalCount is set to the kept
                // count because no result is available.
                _uiState.update {
                    it.copy(
                        demoState = DemoGenerationState(
                            selectedPreset = requestedPreset,
                            isGenerating = false,
                            createdCount = createdSoFar.get(),
                            totalCount = createdSoFar.get(),
                            readyToAnalyse = createdSoFar.get() > 0,
                            statusMessage = if (createdSoFar.get() > 0) "Cancelled demo generation (${createdSoFar.get()} items kept)." else "Cancelled demo generation.",
                            isError = false
                        )
                    )
                }
            } catch (t: Throwable) {
                // Failures keep the items created so far and offer them for analysis when there
                // are any.
                Log.w(TAG, "Demo generation failed", t)
                _uiState.update {
                    it.copy(
                        demoState = DemoGenerationState(
                            selectedPreset = requestedPreset,
                            isGenerating = false,
                            createdCount = createdSoFar.get(),
                            totalCount = createdSoFar.get(),
                            readyToAnalyse = createdSoFar.get() > 0,
                            statusMessage = t.localizedMessage ?: "Failed to generate demo photos",
                            isError = true
                        )
                    )
                }
            }
        }
    }

    fun cancelDemoGeneration() {
        // Cancelling the job sends createDemoPhotos into its cancellation branch.
        demoJob?.cancel()
    }

    fun getDemoDeleteUris(): List<Uri> {
        // Strings that fail to parse are dropped, so one bad entry does not fail the whole list.
        return _uiState.value.demoItems.mapNotNull {
            runCatching { Uri.parse(it.uriString) }.getOrNull()
        }
    }

    fun onDemoMediaDeleted(deletedIds: List<Long>) {
        viewModelScope.launch {
            // The deletion handling runs in viewModelScope, so the caller returns at once.
            processDemoMediaDeleted(deletedIds)
        }
    }


    fun dismissFreedBanner() {
        _uiState.update { it.copy(lastFreedMessage = null) }
    }

    fun dismissCrashBanner() {
        _uiState.update { it.copy(lastCrashTrace = null) }
    }

    fun showError(message: String) {
        // A failed analysis run also sets errorMessage, and clearError removes either one.
        _uiState.update { it.copy(errorMessage = message) }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    internal suspend fun recomputeAnalysisOutputs(
        items: List<MediaItem>,
        applyMissingDefaults: Boolean,
        includeFunStats: Boolean = true
    ) {
        // The state is read once and handed to the helper, so one build sees a single view of
        // filter, keepers and selections.
        val currentState = _uiState.value
        val (out, stats) = withContext(Dispatchers.Default) {
            com.example.ui.recomputeAnalysisOutputs(items, currentState, includeFunStats)
        }
        // Selections are read again after the build, so changes made while it ran on Default are
        // kept.
        var selectionMap = _uiState.value.selectedIdsByGroup
        if (applyMissingDefaults) {
            // Defaults apply only to the first COPIES group in the sorted list.
            val copiesGroup = out.allGroupsSorted.firstOrNull { it.kind == MediaGroupKind.COPIES }
            if (copiesGroup != null) {
                // Default selections are applied to the copies group only once and remembered in the repository.
                val defaults = withContext(Dispatchers.IO) {
                    // The check and the mark run in one IO block, so a group gets its defaults
                    // only once; later calls find its id among the initialized groups and keep the
                    // user's choices.
                    val applied = repository.getInitializedGroups()
                    if (copiesGroup.id !in applied) {
                        val def = copiesGroup.defaultSelectedIds()
                        repository.markGroupDefaultsApplied(copiesGroup.id, def)
                        def
                    } else null
                }
                if (defaults != null) {
                    // The defaults replace that group's whole selection.
                    selectionMap = selectionMap + (copiesGroup.id to defaults)
                }
            }
        }
        // The summary is built on IO from the same items and the state captured at the start.
        val summary = withContext(Dispatchers.IO) { recomputeSummary(items, this@GroundhogCleanViewModel, currentState) }
        // One update writes all outputs, so groups, donut, totals, fun stats and selections change
        // together.
        _uiState.update {
            it.copy(
                storageSummary = summary,
                groups = out.allGroupsSorted,
                donutSegments = out.cleanupDonutSegments,
                totalPotentialFreeBytes = out.totalPotentialFreeBytes,
                funStats = stats,
                selectedIdsByGroup = selectionMap
            )
        }
    }

    private fun refreshStorageSummary(items: List<MediaItem>, hasMediaStats: Boolean) {
        // Launches its own coroutine so callers return at once; only storageSummary is replaced.
        viewModelScope.launch {
            // Fully qualified so that it reaches the package-level function of the same name and
            // not this method.
            val summary = withContext(Dispatchers.IO) { com.example.ui.refreshStorageSummary(items, this@GroundhogCleanViewModel, hasMediaStats) }
            _uiState.update { it.copy(storageSummary = summary) }
        }
    }
}
