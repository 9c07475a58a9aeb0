package com.example.stubs

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.ui.GroundhogCleanViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration

/**
 * Stand-in for the phone starting the app: runs the real MainActivity under Robolectric and plays
 * the phone's part only. It registers [FakeMediaStore], fills it with copies of the photos and
 * videos of the folder given as -Dmedia (if any), grants the media permissions as the phone's
 * settings would hold them, confirms the trash/delete dialogs the app opens, and when the scan
 * settles writes target/runapp-screen.png and prints the texts on the screen.
 *
 * mvn -B test -Dtest=RunApp -Dmedia=some/folder   (the name matches no surefire test pattern, so a
 * plain `mvn test` leaves it out)
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class RunApp {

    @Test
    fun run() {
        val store = FakeMediaStore.register()
        // Fills the JNI class cache of Robolectric's native graphics on this thread before the
        // app decodes on several.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        System.getProperty("media")?.takeIf { it.isNotBlank() }?.let { store.addFolder(File(it)) }
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // The phone's disk: this machine's, in 4 KiB blocks.
        val disk = File(".").absoluteFile
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (disk.totalSpace / 4096).toInt(), (disk.freeSpace / 4096).toInt(), (disk.usableSpace / 4096).toInt())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[GroundhogCleanViewModel::class.java]

        // Busy once seen, or quiet for 5 s, then settled when neither scanning nor analysing.
        val start = System.currentTimeMillis()
        var sawBusy = false
        while (System.currentTimeMillis() - start < 300_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            store.confirm(activity)
            val p = model.uiState.value.progress
            val busy = p.isRunning || p.isScanningInventory
            sawBusy = sawBusy || busy
            if (!busy && (sawBusy || System.currentTimeMillis() - start > 5_000)) break
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val png = File("target/runapp-screen.png")
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
        texts(root).forEach { println(it) }
        model.uiState.value.groups.forEach { println("Group: ${it.title} · ${it.itemCount} items · ${it.subtitle}") }
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> view.semanticsOwner.unmergedRootSemanticsNode.let { texts(it, it) }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Texts of the nodes that lie at least partly on the screen, in tree order. */
    private fun texts(node: SemanticsNode, root: SemanticsNode): List<String> {
        val own = if (node.boundsInRoot.overlaps(root.boundsInRoot)) {
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        } else emptyList()
        return own + node.children.flatMap { texts(it, root) }
    }
}
