package com.example.jobs

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CacheCrashJobTest : JobTest() {
    /** J3: the last crash is shown once and can be closed; the next launch starts from the cache. */
    @Test
    fun crashShownOnceAndNextLaunchStartsFromCache() {
        // What the app's crash handler leaves behind.
        File(app.filesDir, "last_crash.txt").writeText("Time: 2024-05-01 10:00:00\nThread: main\n\njava.lang.IllegalStateException: boom\n")
        grant()
        photo("IMG_1.jpg")
        photo("IMG_1 (1).jpg", bytes = sourceFile("IMG_1.jpg"))
        launch()
        awaitScan()
        compose.onNodeWithText("java.lang.IllegalStateException: boom", substring = true).assertExists()
        compose.onNodeWithTag("dismiss_crash_banner").performClick()
        compose.onNodeWithText("The app crashed last time").assertDoesNotExist()

        scenario.close()
        // Without access no scan can run, so whatever shows now comes from the cache.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        launch()
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); state.groups.isNotEmpty() }
        assertEquals(2, state.allItems.count { it.isFullyAnalysed })
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("group_card_${state.groups.first().id}"))
        compose.onNodeWithText("The app crashed last time").assertDoesNotExist()
    }
}
