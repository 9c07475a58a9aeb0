/*
 * Runs ImageMetricsComputer on real images written to the cache directory as PNG or JPEG. It
 * checks the SHA-256 of the file bytes, the 64-bit difference hash, the sharpness score, the mean
 * luma and the thumbnail path handling. Most test images are a 9 x 8 grid of grey blocks in which
 * no two horizontal neighbours are equal, so each hash bit can be predicted from grey and still
 * holds after resizing or JPEG compression. analyze always uses media id 1 and a file URI.
 */
package com.example.domain

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class ImageMetricsComputerTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each image is an ARGB_8888 bitmap; the draw lambda gets a canvas on it and a fresh Paint.
     */
    private fun image(w: Int, h: Int, draw: (Canvas, Paint) -> Unit): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { draw(Canvas(it), Paint()) }

    private fun save(name: String, bitmap: Bitmap, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG) =
        File(context.cacheDir, name).also { f -> f.outputStream().use { bitmap.compress(format, 80, it) } }

    private fun analyze(file: File, thumb: String? = null) =
        ImageMetricsComputer.analyzeImage(context, 1L, Uri.fromFile(file), thumb)

    /** A 9 x 8 grid of grey blocks in which neighbouring columns always differ by 108 or more. */
    private fun grey(col: Int, row: Int) = (col * 3 + row * 5) % 7 * 36

    private fun grid(w: Int, h: Int, invert: Boolean = false) = image(w, h) { canvas, paint ->
        for (row in 0 until 8) for (col in 0 until 9) {
            val g = if (invert) 255 - grey(col, row) else grey(col, row)
            paint.color = Color.rgb(g, g, g)
            // Float edges put the block borders at multiples of w/9 and h/8. For 360 x 320 each
            // block is 40 x 40 pixels.
            canvas.drawRect(col * w / 9f, row * h / 8f, (col + 1) * w / 9f, (row + 1) * h / 8f, paint)
        }
    }

    private fun filled(color: Int) = image(64, 64) { canvas, _ -> canvas.drawColor(color) }

    @Test
    fun sha256IsTheDigestOfTheFileBytesOrNull() {
        val file = File(context.cacheDir, "abc.bin").apply { writeText("abc") }
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            ImageMetricsComputer.computeSha256(context.contentResolver, Uri.fromFile(file)),
        )
        assertNull(ImageMetricsComputer.computeSha256(context.contentResolver, Uri.fromFile(File(context.cacheDir, "gone"))))
    }

    @Test
    fun dHashSetsABitWhereTheLeftNeighbourIsBrighter() {
        var expected = 0L
        for (y in 0 until 8) for (x in 0 until 8) {
            // The bit index is row-major (y * 8 + x). For example, at y = 0, x = 0, grey 0 is not
            // brighter than 108, so bit 0 stays clear.
            if (grey(x, y) > grey(x + 1, y)) expected = expected or (1L shl (y * 8 + x))
        }
        assertEquals(expected, analyze(save("grid.png", grid(360, 320))).dhash)
        // A smaller JPEG copy keeps the hash; the inverted picture flips every bit.
        assertEquals(expected, analyze(save("small.jpg", grid(180, 160), Bitmap.CompressFormat.JPEG)).dhash)
        val inverted = analyze(save("inverted.png", grid(360, 320, invert = true))).dhash!!
        // Inverting reverses every comparison, and because no neighbours are equal, all 64 bits
        // change.
        assertEquals(64, ImageMetricsComputer.hammingDistance(expected, inverted))
    }

    @Test
    fun sharpnessAndLumaOnRealPixels() {
        // The same blocks with hard edges and blurred (shrunk, then enlarged again).
        val blocks = grid(288, 256)
        val sharpFile = save("sharp.png", blocks)
        val sharp = analyze(sharpFile).sharpnessScore!!
        // Shrinking to an eighth (36 x 32) and scaling back up with filtering smears the hard
        // block edges.
        val blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(blocks, 36, 32, true), 288, 256, true)
        val soft = analyze(save("soft.png", blurred)).sharpnessScore!!
        // The blurred copy must still score above zero, and the hard-edged one must score more
        // than ten times higher.
        assertTrue("sharp=$sharp soft=$soft", soft > 0.0 && sharp > 10 * soft)
        // The sharpness-only path on the same file must match the score from the full analysis.
        assertEquals(sharp, ImageMetricsComputer.computeSharpnessOnly(context, Uri.fromFile(sharpFile))!!, 1e-9)

        val flat = analyze(save("flat.png", filled(Color.rgb(128, 128, 128))))
        // A uniform image has no edges, so its sharpness score is zero.
        assertEquals(0.0, flat.sharpnessScore!!, 1e-9)
        assertEquals(128.0, flat.meanLuma!!, 0.01)
        // Rec. 601 weights: red counts 0.299, green 0.587.
        assertEquals(59.8, analyze(save("red.png", filled(Color.rgb(200, 0, 0)))).meanLuma!!, 0.01)
        // 200 × 0.299 gives the 59.8 above, and 200 × 0.587 gives 117.4 here.
        assertEquals(117.4, analyze(save("green.png", filled(Color.rgb(0, 200, 0)))).meanLuma!!, 0.01)
    }

    @Test
    fun analysisKeepsRawSizeWritesASmallThumbnailAndFallsBack() {
        val big = save("big.jpg", grid(1600, 1200), Bitmap.CompressFormat.JPEG)
        val metrics = analyze(big)
        // The reported size is the decoded image's 1600 x 1200, not the thumbnail's.
        assertEquals(1600 to 1200, metrics.pixelWidth to metrics.pixelHeight)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(metrics.smallThumbPath, bounds)
        // The thumbnail keeps the 4:3 shape: 1600 x 1200 scaled by 0.12 is 192 x 144.
        assertEquals(192 to 144, bounds.outWidth to bounds.outHeight)

        // An existing thumbnail is reused, not rewritten.
        val existing = File(context.cacheDir, "old_thumb.jpg").apply { writeText("x") }
        assertEquals(existing.absolutePath, analyze(big, existing.absolutePath).smallThumbPath)

        // The bytes can't be decoded, so every pixel metric comes back null. The thumbnail path
        // passed in is returned as given, even though no such file exists.
        val broken = analyze(File(context.cacheDir, "broken.jpg").apply { writeText("not an image") }, "keep.jpg")
        assertNull(broken.dhash)
        assertNull(broken.sharpnessScore)
        assertNull(broken.meanLuma)
        assertEquals("keep.jpg", broken.smallThumbPath)
    }
}
