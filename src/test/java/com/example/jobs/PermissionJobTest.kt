package com.example.jobs

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PermissionJobTest : JobTest() {
    /** J2: "Allow access" asks for media access; once granted, the scan starts. */
    @Test
    fun grantStartsScan() {
        photo("IMG_1.jpg")
        launch()
        compose.onNodeWithTag("allow_access_button").performClick()
        answerDialog(granted = true)
        awaitScan()
        assertEquals(1, state.allItems.size)
        compose.onNodeWithText("Allow access").assertDoesNotExist()
    }

    /** J2: access granted in the system settings while the app was away is read on resume. */
    @Test
    fun resumeRereadsAccess() {
        photo("IMG_1.jpg")
        launch()
        scenario.moveToState(Lifecycle.State.STARTED)
        grant()
        scenario.moveToState(Lifecycle.State.RESUMED)
        awaitScan()
        assertEquals(1, state.allItems.size)
    }

    /** J2: after a denial "Try again" asks again; once denied for good, the app settings open. */
    @Test
    fun permanentDenialOpensAppSettings() {
        launch()
        compose.onNodeWithTag("allow_access_button").performClick()
        answerDialog(granted = false, canAskAgain = true)
        val first = shadowOf(activity).lastRequestedPermission
        compose.onNodeWithText("Try again").performClick()
        assertNotSame(first, shadowOf(activity).lastRequestedPermission)
        answerDialog(granted = false, canAskAgain = false)
        compose.onNodeWithTag("allow_access_button").performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", app.packageName, null), settings.data)
    }

    /** Plays the system's permission dialog for the last request: grants or denies, then answers the activity. */
    @Suppress("DEPRECATION")
    private fun answerDialog(granted: Boolean, canAskAgain: Boolean = false) {
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) grant()
        listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO).forEach {
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, canAskAgain)
        }
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        compose.waitForIdle()
    }
}
