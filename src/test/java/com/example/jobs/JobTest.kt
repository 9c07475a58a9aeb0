package com.example.jobs

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.data.db.AppDatabase
import com.example.stubs.FakeMediaStore
import com.example.ui.GroundhogCleanViewModel
import com.example.ui.GroundhogUiState
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * Base of the job tests: plays the phone (the media store stand-in, granted permissions, media made
 * by the test) and starts the app from its launcher activity.
 */
abstract class JobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var store: FakeMediaStore
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var activity: MainActivity
    lateinit var model: GroundhogCleanViewModel
    val state: GroundhogUiState get() = model.uiState.value

    @Before
    fun phone() {
        // One Room instance per process on a phone; each test here is a new app.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        store = FakeMediaStore.register()
        // Robolectric's native graphics fill their JNI class cache on first use; filling it here on
        // the test thread keeps the app's decoding threads from racing over it.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
    }

    @After
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)

    fun launch(): GroundhogCleanViewModel {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity {
            activity = it
            model = ViewModelProvider(it)[GroundhogCleanViewModel::class.java]
        }
        compose.waitForIdle()
        return model
    }

    /** Waits until the scan has counted and analysed everything. */
    fun awaitScan() = try { compose.waitUntil(60_000) {
        // The worker's delays run on the main looper, whose clock only moves when told to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        state.progress.let { !it.isRunning && !it.isScanningInventory && (it.isUpToDate || it.isStoppedEarly) }
    } } catch (e: Throwable) { throw AssertionError("state: " + state.progress + " items=" + state.allItems.size + " perm=" + state.permissionStatus + " err=" + state.errorMessage, e) }

    /** Presses OK in the system's trash or delete dialog. */
    fun confirmDialog() {
        compose.waitForIdle()
        check(store.confirm(activity)) { "no dialog open" }
        compose.waitForIdle()
    }

    /**
     * A photo of [w]×[h] drawn in [color] with a pattern from [seed], stored under [path]; [bytes]
     * reuses the exact bytes of another file.
     */
    fun photo(
        name: String, color: Int = Color.rgb(200, 120, 40), seed: Int = 1, path: String = "DCIM/Camera/",
        w: Int = 320, h: Int = 240, blur: Boolean = false, bytes: File? = null, modifiedMs: Long = 0L,
    ): Uri {
        val file = File(app.cacheDir, "src/$name").apply { parentFile!!.mkdirs() }
        if (bytes != null) bytes.copyTo(file, overwrite = true) else {
            val small = blur
            val bw = if (small) w / 16 else w
            val bh = if (small) h / 16 else h
            var bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(color)
            val paint = Paint()
            val rnd = java.util.Random(seed.toLong())
            repeat(12) {
                paint.color = Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256))
                val x = rnd.nextInt(bw).toFloat(); val y = rnd.nextInt(bh).toFloat()
                canvas.drawRect(x, y, x + bw / 4f, y + bh / 4f, paint)
            }
            if (small) bmp = Bitmap.createScaledBitmap(bmp, w, h, true)
            val format = if (name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            file.outputStream().use { bmp.compress(format, 90, it) }
        }
        if (modifiedMs > 0) file.setLastModified(modifiedMs)
        return store.add(file, path)
    }

    fun sourceFile(name: String) = File(app.cacheDir, "src/$name")

    /** With access granted, a library of a photo, its exact copy and another photo, scanned to the end. */
    fun scanCopiesLibrary() {
        grant()
        photo("IMG_1.jpg", seed = 1)
        photo("IMG_1 (1).jpg", bytes = sourceFile("IMG_1.jpg"))
        photo("IMG_2.jpg", seed = 2)
        launch()
        awaitScan()
    }

    /**
     * The default view model factory keeps the first Application it saw in a static; a phone has one
     * Application per process, but here each test is a new app, so that factory is dropped.
     */
    @Before
    fun freshViewModelFactory() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
