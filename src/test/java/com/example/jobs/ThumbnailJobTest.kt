/*
 * Writes a plain blue JPEG and stores it twice, so that the scan groups the two files as copies.
 * The test then checks the drawn pixels at the centre of the image: first in the copies group
 * card, then again in that group's review. awaitColour draws the whole window to a bitmap on each
 * poll and compares the centre pixel with the expected colour, with a tolerance.
 */
package com.example.jobs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.model.MediaGroupKind
import java.io.File
import java.time.Duration
import kotlin.math.abs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ThumbnailJobTest : JobTest() {
    /** J18: the photos' own thumbnails are drawn in the group card and in the review. */
    @Test
    fun thumbnailsShowThePhotos() {
        grant()
        val blue = Color.rgb(30, 110, 230)
        val file = File(app.cacheDir, "IMG_1.jpg")
        // A single solid colour comes through JPEG compression at quality 90 close to its original
        // value, so the colour check can use a small tolerance.
        val plain = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(blue) }
        file.outputStream().use { plain.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        photo("IMG_1.jpg", bytes = file)
        // Both entries are written from the same file, so their bytes are identical and the scan
        // treats them as copies.
        photo("IMG_1 (1).jpg", bytes = file)
        launch()
        awaitScan()
        val copies = state.groups.single { it.kind == MediaGroupKind.COPIES }
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("group_card_${copies.id}"))
        awaitColour("IMG_1.jpg", blue)
        compose.onNodeWithTag("group_card_${copies.id}").performClick()
        // The same check runs again after the card is clicked, this time on the review screen.
        awaitColour("IMG_1.jpg", blue)
    }

    /** Waits until the middle of the image named [name] is drawn in [colour] on the screen. */
    private fun awaitColour(name: String, colour: Int) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Coil names the image once it has one.
        val image = compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().firstOrNull() ?: return@waitUntil false
        val centre = image.boundsInWindow.center
        val view = activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val pixel = screen.getPixel(centre.x.toInt(), centre.y.toInt())
        // The three channel differences are added up, and the sum must be below 30. For example, a
        // pixel of (32, 108, 228) against (30, 110, 230) gives 2 + 2 + 2 = 6, which passes.
        abs(Color.red(pixel) - Color.red(colour)) + abs(Color.green(pixel) - Color.green(colour)) + abs(Color.blue(pixel) - Color.blue(colour)) < 30
    }
}
