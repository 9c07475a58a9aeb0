/*
 * Opens the settings screen and checks two controls. The theme switch must change both the state
 * flag and the pixels actually drawn. Tapping a size preset must change the selected preset in the
 * demo state. openSettings launches the app and taps the "Settings" icon. backgroundPixel draws
 * the whole window to a bitmap so that the colour can be compared with the theme's background
 * colour.
 */
package com.example.jobs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.DemoSizePreset
import com.example.ui.theme.DarkBg
import com.example.ui.theme.LightBg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsJobTest : JobTest() {
    /** J13: the theme switch turns the dark screen light. */
    @Test
    fun darkThemeSwitch() {
        openSettings()
        assertTrue(state.darkTheme)
        // The dark background colour is checked on drawn pixels, not just on the state flag.
        assertEquals(DarkBg.toArgb(), backgroundPixel())
        compose.onNodeWithTag("dark_theme_switch").performScrollTo().performClick()
        assertFalse(state.darkTheme)
        assertEquals(LightBg.toArgb(), backgroundPixel())
    }

    /** J14: tapping the full preset selects it for the next demo run. */
    @Test
    fun demoSizePreset() {
        openSettings()
        assertEquals(DemoSizePreset.LIGHT, state.demoState.selectedPreset)
        compose.onNodeWithText(DemoSizePreset.FULL.title).performScrollTo().performClick()
        assertEquals(DemoSizePreset.FULL, state.demoState.selectedPreset)
    }

    private fun openSettings() {
        launch()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitForIdle()
    }

    /** A pixel of the screen's background, left of the cards. */
    private fun backgroundPixel(): Int {
        compose.waitForIdle()
        val view = activity.window.decorView
        // The decor view is drawn into a bitmap the same size as the window. getPixel then reads
        // it directly.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // x = 2 stays left of the cards, and the y is half the height. For a 1080 × 1920 view, the
        // pixel read is (2, 960).
        return bitmap.getPixel(2, view.height / 2)
    }
}
