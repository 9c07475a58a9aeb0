/*
 * Hosts the app's Compose UI. The activity sets its content from mainActivityContent, and
 * GroundhogCleanApp collects the view model's UI state and passes it into a four-destination
 * NavHost. Most screen callbacks forward straight to the view model. Permission prompts, system
 * trash and demo deletion go through activity-result launchers. Before a trash or delete dialog
 * opens, the affected items or ids are stored in Compose state, and the launcher callback reads
 * and clears them, reporting to the view model only when the user confirms.
 */
package com.example

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.model.MediaItem
import com.example.ui.GroundhogCleanViewModel
import com.example.ui.screens.OverviewScreen
import com.example.ui.screens.ReviewScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.StatsScreen

/** Launcher activity: shows [mainActivityContent]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = mainActivityContent)
    }
}

/** Root composable: navigation between overview, review, stats and settings screens. */
@Composable
internal fun GroundhogCleanApp(viewModel: GroundhogCleanViewModel) {
    val context = LocalContext.current
    val navController = rememberNavController()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // stops updating in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // The intent-sender result carries only a result code, not the items. This state is the only
    // way the trash callback knows which items the confirmed dialog covered.
    var pendingTrashItems by remember { mutableStateOf(emptyList<MediaItem>()) }
    var pendingDemoDeleteIds by remember { mutableStateOf(emptyList<Long>()) }

    // The grant map is ignored. The view model is only told that a result arrived and works out
    // permission status itself.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { viewModel.onPermissionResult() }

    val trashLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val items = pendingTrashItems
        // The stash is cleared before the result is checked, so a cancelled dialog leaves nothing
        // behind for a later result to reuse.
        pendingTrashItems = emptyList()
        // RESULT_OK means the user confirmed the system dialog. Any other code, such as a cancel,
        // leaves the view model untouched.
        if (result.resultCode == Activity.RESULT_OK && items.isNotEmpty()) {
            viewModel.onItemsTrashed(items)
        }
    }

    val deleteDemoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val ids = pendingDemoDeleteIds
        // Same read-then-clear order as the trash callback, applied to demo media ids.
        pendingDemoDeleteIds = emptyList()
        if (result.resultCode == Activity.RESULT_OK && ids.isNotEmpty()) {
            viewModel.onDemoMediaDeleted(ids)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner re-registers the observer, and onDispose
    // removes it so the old lifecycle keeps no reference.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Resume also follows a return from the system settings page opened below, where
                // the user may have changed media access.
                viewModel.refreshPermissionOnResume()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    NavHost(navController = navController, startDestination = GroundhogRoutes.OVERVIEW) {

        composable(GroundhogRoutes.OVERVIEW) {
            // remember(context) keeps one lambda instance across recompositions while the context
            // is unchanged, and it is shared by two callbacks.
            val openAppSettings: () -> Unit = remember(context) {
                {
                    // Opens this app's details page in system settings, addressed by a package:
                    // URI built from the package name.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null)
                        )
                    )
                }
            }
            OverviewScreen(
                state = state,
                onRequestPermission = {
                    val activity = context as? Activity
                    if (activity != null && viewModel.isPermissionPermanentlyDenied(activity)) {
                        openAppSettings()
                    } else {
                        // The request is recorded before the launcher starts, so the view model
                        // has it even before any result returns.
                        viewModel.markPermissionRequested()
                        permissionLauncher.launch(viewModel.requiredMediaPermissions())
                    }
                },
                onRetryPermissionRequest = {
                    viewModel.markPermissionRequested()
                    permissionLauncher.launch(viewModel.requiredMediaPermissions())
                },
                onOpenAppSettings = openAppSettings,
                onOpenSettings = { navController.navigate(GroundhogRoutes.SETTINGS) { launchSingleTop = true } },
                onOpenStats = { navController.navigate(GroundhogRoutes.STATS) { launchSingleTop = true } },
                onReviewGroup = { groupId ->
                    navController.navigate(GroundhogRoutes.reviewRoute(groupId)) { launchSingleTop = true }
                },
                onTogglePause = viewModel::togglePauseAnalysis,
                onStopScan = viewModel::stopAndShowResults,
                onStartScan = viewModel::startOrResumeAnalysis,
                onResumeScan = viewModel::startOrResumeAnalysis,
                onAnalyseDemo = {
                    if (!state.permissionStatus.hasAnyAccess) {
                        // Without any access, only the permission prompt starts. Analysis does not
                        // run until the user taps again after granting.
                        permissionLauncher.launch(viewModel.requiredMediaPermissions())
                    } else {
                        viewModel.analyseDemoNow()
                    }
                },
                onDismissFreed = viewModel::dismissFreedBanner,
                onDismissCrashBanner = viewModel::dismissCrashBanner
            )
        }

        composable(
            route = GroundhogRoutes.REVIEW,
            arguments = listOf(navArgument("groupId") { type = NavType.StringType })
        ) { entry ->
            val encodedGroupId = entry.arguments?.getString("groupId").orEmpty()
            // Uri.decode reverses percent-escaping, so ids with route-unsafe characters match the
            // ids in state.
            val groupId = Uri.decode(encodedGroupId)
            // The custom id selects the group built by openCustomStatsReview. Any other id is
            // looked up in state.groups, giving null when no group matches.
            val group = if (groupId == GroundhogCleanViewModel.CUSTOM_REVIEW_ID) {
                state.customReviewGroup
            } else {
                state.groups.firstOrNull { it.id == groupId }
            }
            // A group with no selection entry gets an empty set.
            val selected = state.selectedIdsByGroup[groupId].orEmpty()
            ReviewScreen(
                group = group,
                selectedIds = selected,
                screenshotAgeFilter = state.screenshotAgeFilter,
                lastFreedMessage = state.lastFreedMessage,
                onBack = {
                    // Pop only if the current entry is still this review entry.
                    val sameEntry = navController.currentBackStackEntry?.id == entry.id
                    if (sameEntry) {
                        // popBackStack returns false when nothing could be popped. Navigating to
                        // the overview then still takes the user off this screen.
                        val popped = navController.popBackStack()
                        if (!popped) {
                            navController.navigate(GroundhogRoutes.OVERVIEW) { launchSingleTop = true }
                        }
                    }
                },
                onToggleItem = { itemId -> viewModel.toggleItemSelection(groupId, itemId) },
                onSelectAllSafe = { target -> viewModel.selectAllSafeInGroup(target) },
                onClearSelection = { viewModel.clearGroupSelection(groupId) },
                onSelectNonBest = { target -> viewModel.selectNonBestInSets(target) },
                onSelectRestInSet = { set -> viewModel.selectRestInSet(groupId, set) },
                onMakeBestInSet = { setId, newBestId -> viewModel.makeBestInSet(groupId, setId, newBestId) },
                onScreenshotAgeFilterChange = viewModel::setScreenshotAgeFilter,
                onTrashItems = { itemsToTrash ->
                    if (itemsToTrash.isEmpty()) return@ReviewScreen
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // MediaStore.createTrashRequest needs API 30. Older devices get an error
                        // message, and no dialog opens.
                        viewModel.showError("System Trash requires Android 11 or newer.")
                        return@ReviewScreen
                    }
                    try {
                        val uris = itemsToTrash.map { it.uri }
                        // Passing true asks the system to move the URIs into trash, and the user
                        // must confirm in a system dialog.
                        val trashIntent: PendingIntent = MediaStore.createTrashRequest(
                            context.contentResolver,
                            uris,
                            true
                        )
                        // Stored just before launching, so the callback sees exactly this list. If
                        // creating the request throws, the catch resets it.
                        pendingTrashItems = itemsToTrash
                        trashLauncher.launch(IntentSenderRequest.Builder(trashIntent.intentSender).build())
                    } catch (e: Exception) {
                        pendingTrashItems = emptyList()
                        viewModel.showError(e.localizedMessage ?: "Could not open Trash confirmation.")
                    }
                },
                onDismissFreed = viewModel::dismissFreedBanner
            )
        }

        // Back pops only if this stats entry is still on top, which ignores repeated or late taps.
        composable(GroundhogRoutes.STATS) { statsEntry ->
            StatsScreen(
                stats = state.funStats,
                onBack = {
                    if (navController.currentBackStackEntry?.id == statsEntry.id) {
                        navController.popBackStack()
                    }
                },
                onOpenReview = { title, subtitle, items, kind ->
                    viewModel.openCustomStatsReview(title, subtitle, items, kind)
                    navController.navigate(GroundhogRoutes.reviewRoute(GroundhogCleanViewModel.CUSTOM_REVIEW_ID)) {
                        launchSingleTop = true
                    }
                }
            )
        }

        composable(GroundhogRoutes.SETTINGS) { settingsEntry ->
            SettingsScreen(
                uiState = state,
                onBackClick = {
                    if (navController.currentBackStackEntry?.id == settingsEntry.id) {
                        navController.popBackStack()
                    }
                },
                onToggleDarkTheme = viewModel::setDarkTheme,
                onSelectDemoPreset = viewModel::setDemoSizePreset,
                onCreateDemoPhotos = {
                    if (!state.permissionStatus.hasAnyAccess) {
                        // Unlike the analyse actions, createDemoPhotos runs whether or not a
                        // permission request was started here.
                        permissionLauncher.launch(viewModel.requiredMediaPermissions())
                    }
                    viewModel.createDemoPhotos()
                },
                onCancelDemoPhotos = viewModel::cancelDemoGeneration,
                onAnalyseDemoNow = {
                    if (!state.permissionStatus.hasAnyAccess) {
                        permissionLauncher.launch(viewModel.requiredMediaPermissions())
                    } else {
                        viewModel.analyseDemoNow()
                        // After starting analysis, settings is popped only if it is still on top.
                        // In the graph shown, this returns the user to the overview they came
                        // from.
                        if (navController.currentBackStackEntry?.id == settingsEntry.id) {
                            navController.popBackStack()
                        }
                    }
                },
                onRemoveDemoPhotos = {
                    val uris = viewModel.getDemoDeleteUris()
                    val ids = state.demoItems.map { it.mediaId }
                    if (uris.isEmpty()) return@SettingsScreen
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        viewModel.showError("Removing demo files via system dialog requires Android 11+.")
                        return@SettingsScreen
                    }
                    try {
                        // MediaStore.createDeleteRequest, API 30 and up, shows a system
                        // confirmation and then deletes the files outright rather than trashing
                        // them.
                        val deleteIntent: PendingIntent = MediaStore.createDeleteRequest(
                            context.contentResolver,
                            uris
                        )
                        // The ids are stashed for deleteDemoLauncher, which passes them to
                        // onDemoMediaDeleted only on RESULT_OK.
                        pendingDemoDeleteIds = ids
                        deleteDemoLauncher.launch(
                            IntentSenderRequest.Builder(deleteIntent.intentSender).build()
                        )
                    } catch (e: Exception) {
                        // Clearing the stash on failure means no later dialog result can report
                        // these ids.
                        pendingDemoDeleteIds = emptyList()
                        viewModel.showError(e.localizedMessage ?: "Could not open delete confirmation.")
                    }
                }
            )
        }
    }
}
