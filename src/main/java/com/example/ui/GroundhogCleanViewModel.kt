package com.example.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.DemoMediaGenerator
import com.example.data.DemoSizePreset
import com.example.data.MediaCacheRepository
import com.example.data.MediaStoreScanner
import com.example.data.StorageStatsProvider
import com.example.data.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update

class GroundhogCleanViewModel(application: Application) : AndroidViewModel(application) {
    private val db = AppDatabase.getInstance(application)
    
    // Core repositories & utilities
    @org.jetbrains.annotations.VisibleForTesting
    internal val repository = MediaCacheRepository(db)
    @org.jetbrains.annotations.VisibleForTesting
    internal val storageStatsProvider = StorageStatsProvider(application)
    @org.jetbrains.annotations.VisibleForTesting
    internal val scanner = MediaStoreScanner(application)
    private val demoGenerator = DemoMediaGenerator(application)

    private var analysisJob: Job? = null
    private var demoJob: Job? = null

    @Volatile
    internal var pauseRequested = false
    @Volatile
    internal var stopRequested = false

    // Core mutable state machine stateflow
    @org.jetbrains.annotations.VisibleForTesting
    internal val _uiState = MutableStateFlow(GroundhogUiState())
    val uiState: StateFlow<GroundhogUiState> = _uiState.asStateFlow()

    companion object {
        private const val TAG = "GroundhogViewModel"
        private const val BATCH_SIZE = 6
        private const val MAX_ANALYSIS_PARALLELISM = 2
        const val CUSTOM_REVIEW_ID = "custom_stats_review"
    }

    init {
        // Observe demo pool directly from db
        viewModelScope.launch {
            repository.demoMediaFlow
                .catch { e -> Log.e(TAG, "Demo media flow error", e) }
                .collect { items ->
                    val state = _uiState.value
                    // While the first load is still running, empty emissions are ignored so an
                    // empty demo pool cannot publish state before the cache is read; non-empty
                    // lists always apply.
                    if (!state.isInitiallyLoading || items.isNotEmpty()) {
                        _uiState.update {
                            it.copy(
                                demoPoolItems = items,
                                demoState = it.demoState.copy(availableCount = items.size),
                                isScanning = if (items.isEmpty()) false else it.isScanning,
                                statusMessage = if (items.isEmpty() && it.demoState.isGenerating) {
                                    it.demoState.statusMessage
                                } else {
                                    it.statusMessage
                                }
                            )
                        }
                    }
                }
        }
        // Started after the collector is launched; both coroutines run on viewModelScope and are
        // cancelled with it.
        loadInitialCacheAndStart()
    }

    fun requiredMediaPermissions(): Array<String> {
        // On API 34 and above the user-selected permission is also requested, so a partial photo
        // grant is possible.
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

    fun markPermissionRequested() {
        prefs.edit().putBoolean("asked_media_permission", true).apply()
    }

    /**
     * The same preferences file and the "asked_media_permission" key are shared by
     * markPermissionRequested and isPermissionPermanentlyDenied.
     */
    private val prefs by lazy {
        getApplication<Application>().getSharedPreferences("groundhog_prefs", Context.MODE_PRIVATE)
    }

    /**
     * Determines if permission can be asked again via dialog or if user must go to settings.
     */
    fun isPermissionPermanentlyDenied(activity: Activity): Boolean {
        // Full or limited access means the user is not blocked.
        if (checkPermissionStatus().hasAnyAccess) return false
        
        val hasAsked = prefs.getBoolean("asked_media_permission", false)
        // Before the first request the rationale check also returns false, so without this flag a
        // never-asked state would read as permanently denied.
        if (!hasAsked) return false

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
        return if (Build.VERSION.SDK_INT >= 33) {
            val hasImages = androidx.core.content.ContextCompat.checkSelfPermission(app, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
            val hasVideos = androidx.core.content.ContextCompat.checkSelfPermission(app, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
            val hasVisual = if (Build.VERSION.SDK_INT >= 34) {
                androidx.core.content.ContextCompat.checkSelfPermission(app, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED
            } else false
            
            // Any partial grant (user-selected, or only one media type) counts as limited access
            PermissionStatus(
                hasImagesPermission = hasImages && hasVideos,
                hasLimitedPermission = !(hasImages && hasVideos) && (hasVisual || hasImages || hasVideos)
            )
        } else {
            val grant = androidx.core.content.ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            // Below API 33 there is one storage permission, so access is all or nothing and never
            // limited.
            PermissionStatus(hasImagesPermission = grant, hasLimitedPermission = false)
        }
    }

    private fun loadInitialCacheAndStart() {
        viewModelScope.launch {
            val status = checkPermissionStatus()
            val crashTrace = withContext(Dispatchers.IO) {
                // Only an existing crash log file is read, on the IO dispatcher.
                TrashManager.lastCrashLogFile(getApplication())?.takeIf { it.exists() }?.readText()
            }
            if (crashTrace != null) {
                _uiState.update { it.copy(unresolvedCrashLog = crashTrace) }
            }
            val loaded = withContext(Dispatchers.IO) {
                ScanCacheStore.load(getApplication())
            }
            val (cachedItems, selections, keepers) = loaded
            
            _uiState.update {
                it.copy(
                    permissionStatus = status,
                    allItems = cachedItems,
                    selections = selections,
                    keepers = keepers
                )
            }

            // With cached items, outputs are rebuilt without filling in default selections; with
            // none, only the storage summary is refreshed.
            if (cachedItems.isNotEmpty()) {
                recomputeAnalysisOutputs(cachedItems, applyMissingDefaults = false, includeFunStats = true)
            } else {
                refreshStorageSummary(cachedItems, hasMediaStats = status.hasAnyAccess)
            }
            
            // Analysis starts only with some media access.
            if (status.hasAnyAccess) {
                startOrResumeAnalysis()
            }
        }
    }

    /**
     * Refresh on window resume, detecting changes after returning from Permission prompt/Settings
     */
    fun refreshPermissionOnResume() {
        val status = checkPermissionStatus()
        // Captured before the update so a newly gained access can be detected.
        val hadAccess = _uiState.value.permissionStatus.hasAnyAccess
        _uiState.update {
            it.copy(
                permissionStatus = status,
                permissionDenied = if (status.hasAnyAccess) false else it.permissionDenied
            )
        }
        val demoState = _uiState.value.demoState
        // With no access, or while a demo is generating or waiting to be analysed, analysis is not
        // started; only the summary is refreshed.
        if (!status.hasAnyAccess || demoState.isGenerating || demoState.readyToAnalyse) {
            refreshStorageSummary(_uiState.value.allItems, status.hasAnyAccess)
            return
        }
        // Analysis restarts only if access was just gained or nothing is loaded yet.
        if (!hadAccess || _uiState.value.allItems.isEmpty()) startOrResumeAnalysis()
        else refreshStorageSummary(_uiState.value.allItems, status.hasAnyAccess)
    }

    /**
     * Explicitly called by activity when user declines or approves media permission in-app
     */
    fun onPermissionResult() {
        val status = checkPermissionStatus()
        if (status.hasAnyAccess) {
            _uiState.update {
                it.copy(
                    permissionStatus = status,
                    permissionDenied = false,
                    errorMessage = null
                )
            }
            val demoState = _uiState.value.demoState
            // A running or pending demo takes precedence over starting analysis.
            if (!demoState.isGenerating && !demoState.readyToAnalyse) {
                startOrResumeAnalysis()
            }
        } else {
            _uiState.update { it.copy(permissionStatus = status, permissionDenied = true) }
        }
    }

    fun setDarkTheme(dark: Boolean) {
        _uiState.update { it.copy(isDarkTheme = dark) }
    }

    fun setDemoSizePreset(preset: DemoSizePreset) {
        // The preset cannot change while generation is running.
        if (_uiState.value.demoState.isGenerating) return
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
        _uiState.update {
            // The pending flag is cleared even when analysis then cannot start for lack of
            // permission.
            it.copy(demoState = it.demoState.copy(readyToAnalyse = false, isError = false))
        }
        if (!checkPermissionStatus().hasAnyAccess) return
        startOrResumeAnalysis()
    }

}
