/*
 * Builds the view model against the test application with every media permission denied. It then
 * checks several rules: how the granted permissions map to full or partial access, when a denial
 * counts as permanent, how a permission result sets or clears the denied flag and the error, and
 * that an empty trash list starts no work. Robolectric shadows grant and deny the permissions.
 * idle runs the main looper's queued work.
 */
package com.example.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.db.AppDatabase
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ViewModelRulesTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val images = Manifest.permission.READ_MEDIA_IMAGES
    private val videos = Manifest.permission.READ_MEDIA_VIDEO
    private val selected = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
    private lateinit var vm: GroundhogCleanViewModel

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        // The shared database instance lives for the whole test process; start from a fresh one.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // Every test starts without any of the three media permissions.
        shadowOf(app).denyPermissions(images, videos, selected)
        vm = GroundhogCleanViewModel(app)
        // Lets work that the view model queued while being built run before the tests read its
        // state.
        idle()
    }

    @After
    fun tearDown() {
        // Cancels the view model's coroutines so that nothing from one test runs on into the next.
        vm.viewModelScope.cancel()
    }

    @Test
    fun permissionStatusFollowsTheGrantedMediaPermissions() {
        // Holding only the user-selected permission, or only images, counts as partial access.
        // Full access needs both images and videos.
        assertEquals(PermissionStatus(hasFullAccess = false, hasPartialAccess = false), vm.checkPermissionStatus())
        shadowOf(app).grantPermissions(selected)
        assertEquals(PermissionStatus(hasFullAccess = false, hasPartialAccess = true), vm.checkPermissionStatus())
        shadowOf(app).denyPermissions(selected)
        shadowOf(app).grantPermissions(images)
        assertEquals(PermissionStatus(hasFullAccess = false, hasPartialAccess = true), vm.checkPermissionStatus())
        shadowOf(app).grantPermissions(videos)
        assertEquals(PermissionStatus(hasFullAccess = true, hasPartialAccess = false), vm.checkPermissionStatus())
    }

    @Test
    fun permanentDenialNeedsAnAskedRequestWithoutRationale() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A denial counts as permanent only once the permission has been requested. It does not
        // count while a rationale is to be shown for images, or once user-selected access is
        // granted.
        assertFalse(vm.isPermissionPermanentlyDenied(activity))
        vm.markPermissionRequested()
        assertTrue(vm.isPermissionPermanentlyDenied(activity))
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(images, true)
        assertFalse(vm.isPermissionPermanentlyDenied(activity))
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(images, false)
        shadowOf(app).grantPermissions(selected)
        assertFalse(vm.isPermissionPermanentlyDenied(activity))
    }

    @Test
    fun deniedResultFlagsDenialAndAGrantClearsTheError() {
        // With nothing granted, the result marks the permission as denied.
        vm.onPermissionResult()
        assertTrue(vm.uiState.value.permissionDenied)
        vm.showError("Could not open Trash confirmation.")
        assertEquals("Could not open Trash confirmation.", vm.uiState.value.errorMessage)

        shadowOf(app).grantPermissions(images, videos)
        // Once images and videos are granted, the next result clears the denied flag and the
        // error, and refreshes the permission status.
        vm.onPermissionResult()
        val state = vm.uiState.value
        assertFalse(state.permissionDenied)
        assertNull(state.errorMessage)
        assertEquals(PermissionStatus(hasFullAccess = true, hasPartialAccess = false), state.permissionStatus)
    }

    @Test
    fun emptyTrashListStartsNoWork() {
        val jobs = vm.viewModelScope.coroutineContext[Job]!!
        val before = jobs.children.count()
        vm.onItemsTrashed(emptyList())
        // The number of child jobs is unchanged, so no coroutine was launched.
        assertEquals(before, jobs.children.count())
        // Twenty-five 20 ms sleeps, each followed by an idle, let about 500 ms pass, so any
        // delayed message would have had time to show.
        repeat(25) { Thread.sleep(20); idle() }
        assertNull(vm.uiState.value.lastFreedMessage)
    }
}
