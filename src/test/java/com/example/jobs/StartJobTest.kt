package com.example.jobs

import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.GroundhogApplication
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartJobTest : JobTest() {
    /** J1: the launcher starts the app with its crash handler and shows the overview. */
    @Test
    fun launcherShowsOverview() {
        launch()
        assertTrue(app is GroundhogApplication)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() != null)
        compose.onNodeWithText("Fun stats").assertExists()
    }
}
