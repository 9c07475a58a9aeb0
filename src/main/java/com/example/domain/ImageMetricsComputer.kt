/*
 * Decodes an image from a content Uri into a downscaled bitmap, then derives a 64-bit difference
 * hash, a Laplacian-variance sharpness score, mean luminance and a cached JPEG thumbnail from it.
 * analyzeImage and computeSharpnessOnly both go through decodeForAnalysis, which returns the
 * header dimensions next to a bitmap whose longest side is at most about 512 px. scaleToMax then
 * enforces that cap before any pixels are read. Each public path recycles the bitmaps it decoded,
 * so the metric helpers must not keep references to them. computeSha256 streams raw bytes without
 * decoding, and hammingDistance compares two values from computeDHash.
 */
package com.example.domain

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.security.MessageDigest
import kotlin.math.roundToInt

/**
 * 本地图像分析工具，无外部 AI 依赖。
 *
 * 提供的指标：
 *  - dHash：8x8 差值哈希 (64 位)，用于识别近似相同图像。
 *  - 锐度：对亮度图计算拉普拉斯方差，数值越大越清晰。
 *  - 平均亮度：像素亮度 (Rec. 601 加权) 的平均值。
 *  - smallThumbPath：缓存在 [Context.getCacheDir] 中的一个小型 JPEG 缩略图（约 192px）。
 */
object ImageMetricsComputer {

    private const val TAG = "ImageMetricsComputer"

    /** 为指标计算而解码图像时的目标最大尺寸（像素）。 */
    private const val ANALYSIS_MAX_DIM = 512

    /** 生成的缓存缩略图的目标最大尺寸。 */
    private const val THUMB_DIM = 192

    /**
     * One MiB read buffer reused for every chunk in computeSha256, so memory stays fixed whatever
     * the file size.
     */
    private const val STREAM_BUFFER_SIZE = 1024 * 1024

    /**
     * 计算 [uri] 的指标。尽最大努力执行 —— 任何错误都会被捕获，
     * 并将受影响的字段设置为 null，且缩略图回退到 [existingThumbPath]。
     */
    fun analyzeImage(
        context: Context,
        mediaId: Long,
        uri: Uri,
        existingThumbPath: String?
    ): ImageAnalysisMetrics {
        val resolver = context.contentResolver
        // The header dimensions come back even when decoding yields no bitmap, so the result can
        // still report a size. They are 0 when unknown.
        val decoded = decodeForAnalysis(resolver, uri)
        val rawWidth = decoded.rawWidth
        val rawHeight = decoded.rawHeight
        // A failed decode skips all metrics but keeps any existing thumbnail path.
        val rawBitmap = decoded.bitmap ?: return ImageAnalysisMetrics(
            dhash = null,
            sharpnessScore = null,
            meanLuma = null,
            pixelWidth = rawWidth,
            pixelHeight = rawHeight,
            smallThumbPath = existingThumbPath
        )

        return try {
            // Returns the same instance when the image already fits in 512 px, which is why the
            // later recycle is guarded by an identity check.
            val analysis = scaleToMax(rawBitmap, ANALYSIS_MAX_DIM)

            val hash = computeDHash(analysis)
            val (sharpness, meanLuma) = computeSharpnessAndLuma(analysis)

            // The thumbnail is built from the analysis bitmap, so this must run before that bitmap
            // is recycled.
            val thumbPath = saveSmallThumbnail(context, mediaId, analysis, existingThumbPath)
            val outWidth = analysis.width
            val outHeight = analysis.height

            // 回收位图
            if (analysis !== rawBitmap) analysis.recycle()
            // The raw bitmap is recycled last, after the analysis copy, because the analysis copy
            // may be the same object.
            rawBitmap.recycle()

            // Original dimensions win over decoded ones. For example, a 4032x3024 photo analysed
            // at 512x384 still reports 4032x3024. The decoded size is used only when the header
            // gave 0.
            ImageAnalysisMetrics(
                dhash = hash,
                sharpnessScore = sharpness,
                meanLuma = meanLuma,
                pixelWidth = if (rawWidth > 0) rawWidth else outWidth,
                pixelHeight = if (rawHeight > 0) rawHeight else outHeight,
                smallThumbPath = thumbPath
            )
        } catch (t: Throwable) {
            Log.w(TAG, "Metric calculation failed for $uri", t)
            // runCatching keeps a recycle failure from escaping the error path.
            runCatching { rawBitmap.recycle() }
            ImageAnalysisMetrics(
                dhash = null,
                sharpnessScore = null,
                meanLuma = null,
                pixelWidth = rawWidth,
                pixelHeight = rawHeight,
                smallThumbPath = existingThumbPath
            )
        }
    }

    /**
     * 流式传输 [uri] 的原始字节并计算 SHA-256 十六进制摘要。
     * 不会将整个文件加载到内存中。在内容解析/读取失败时返回 null。
     */
    fun computeSha256(contentResolver: ContentResolver, uri: Uri): String? {
        return try {
            // If openInputStream yields null, use is skipped and the function returns null.
            contentResolver.openInputStream(uri)?.use { input ->
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(STREAM_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    digest.update(buffer, 0, read)
                }
                // Each of the 32 digest bytes becomes two lowercase hex digits, giving a
                // 64-character string.
                digest.digest().joinToString("") { "%02x".format(it) }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "SHA-256 failed for $uri", t)
            null
        }
    }

    /**
     * 仅计算清晰度评分的轻量级路径。
     * 解码一次、进行一次卷积，然后回收位图。在错误时返回 null。
     */
    fun computeSharpnessOnly(context: Context, uri: Uri): Double? {
        val resolver = context.contentResolver
        val decoded = decodeForAnalysis(resolver, uri)
        // Unlike analyzeImage, a failed decode here gives only null, with no dimensions.
        val raw = decoded.bitmap ?: return null
        return try {
            val analysis = scaleToMax(raw, ANALYSIS_MAX_DIM)
            val (sharpness, _) = computeSharpnessAndLuma(analysis)
            if (analysis !== raw) analysis.recycle()
            raw.recycle()
            sharpness
        } catch (t: Throwable) {
            Log.w(TAG, "Sharpness calculation failed for $uri", t)
            runCatching { raw.recycle() }
            null
        }
    }

    /**
     * Holds the header size apart from the bitmap because the bitmap is downscaled. A size of 0
     * means it could not be read.
     */
    private data class DecodedBitmapResult(
        val bitmap: Bitmap?,
        val rawWidth: Int,
        val rawHeight: Int
    )

    /**
     * 使用可用的最低内存 API 解码图像以进行分析。
     * Android P+ 使用 ImageDecoder，旧版本回退到 BitmapFactory 采样。
     */
    private fun decodeForAnalysis(resolver: ContentResolver, uri: Uri): DecodedBitmapResult {
        var width = 0
        var height = 0
        /**
         * On API 28+ the ImageDecoder path is tried first. A null result, whether from an older
         * API level or a failure, falls through to BitmapFactory.
         */
        val decoded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val source = ImageDecoder.createSource(resolver, uri)
                // The header listener runs before pixel decoding and writes the original size into
                // the captured width and height.
                ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    width = info.size.width.coerceAtLeast(0)
                    height = info.size.height.coerceAtLeast(0)
                    val maxDecodeDim = ANALYSIS_MAX_DIM.coerceAtLeast(1)
                    val maxSide = maxOf(width, height)
                    // Example: 4032x3024 gives scale 512/4032 and a target of 512x384, so the
                    // full-size image is never allocated.
                    if (maxSide > maxDecodeDim && width > 0 && height > 0) {
                        val scale = maxDecodeDim / maxSide.toFloat()
                        val targetWidth = (width * scale).roundToInt().coerceIn(1, maxDecodeDim)
                        val targetHeight = (height * scale).roundToInt().coerceIn(1, maxDecodeDim)
                        decoder.setTargetSize(targetWidth, targetHeight)
                    }
                    // A software allocation keeps the pixels readable by getPixel and getPixels
                    // later on.
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.isMutableRequired = false
                }
            } catch (t: Throwable) {
                Log.w(TAG, "ImageDecoder failed for $uri, falling back to BitmapFactory", t)
                null
            }
        } else {
            null
        }
        if (decoded != null) {
            return DecodedBitmapResult(decoded, width, height)
        }

        /**
         * Two-pass fallback: first read the bounds only, then decode with a sample size. The
         * stream is reopened because the first pass consumes it.
         */
        return try {
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds, no bitmap is returned and only outWidth/outHeight are
            // filled. An unreadable header leaves negative values, which are clamped to 0 below.
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            width = bounds.outWidth.coerceAtLeast(0)
            height = bounds.outHeight.coerceAtLeast(0)
            if (width <= 0 || height <= 0) {
                return DecodedBitmapResult(null, 0, 0)
            }
            // Example: 4032x3024 gives a sample size of 8, so the decoded bitmap is about 504x378.
            val sample = calculateInSampleSize(width, height, ANALYSIS_MAX_DIM)
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val fallback = resolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, opts)
            }
            DecodedBitmapResult(fallback, width, height)
        } catch (t: Throwable) {
            Log.w(TAG, "BitmapFactory decode failed for $uri", t)
            // If the failure came after the bounds pass, the header size is still reported.
            DecodedBitmapResult(null, width, height)
        }
    }

    /**
     * 差值哈希：将位图缩放为 9×8，按亮度比较相邻列，
     * 并将 8×8 个结果打包为 64 位 Long。对尺寸变化和轻微压缩差异的
     * 近重复图像具有鲁棒性。
     */
    internal fun computeDHash(bitmap: Bitmap): Long {
        // Nine columns give eight left/right pairs per row, and 8 rows x 8 pairs = 64 bits.
        val shrunk = Bitmap.createScaledBitmap(bitmap, 9, 8, true)
        var hash = 0L
        var bit = 0
        for (y in 0 until 8) {
            for (x in 0 until 8) {
                val left = lumaOf(shrunk.getPixel(x, y))
                val right = lumaOf(shrunk.getPixel(x + 1, y))
                if (left > right) {
                    // Bit index is y*8+x. Setting bit 63 makes the Long negative, which does not
                    // affect hamming comparison.
                    hash = hash or (1L shl bit)
                }
                bit++
            }
        }
        // createScaledBitmap returns the source itself when it is already 9x8. The identity check
        // stops the caller's bitmap from being recycled.
        if (shrunk !== bitmap) shrunk.recycle()
        return hash
    }

    // 网格清晰度策略：将图像划分为 4×4 网格，取其中最清晰的 N 块求平均，
    // 使评分反映最清晰的区域，而不是被平滑区域拉低的整图方差。
    private const val SHARPNESS_GRID_SIZE = 4
    private const val SHARPNESS_TOP_TILES = 3

    /**
     * 将位图转换为灰度 Double 数组，计算亮度的平均值，
     * 并估算拉普拉斯方差（基于网格的 top-N 策略）作为锐度代理。
     */
    internal fun computeSharpnessAndLuma(bitmap: Bitmap): Pair<Double, Double> {
        val width = bitmap.width
        val height = bitmap.height
        // Below 3 px there is no interior pixel for a 3x3 kernel, so the function returns 0
        // sharpness and the mid-range luma 128 without reading pixels.
        if (width < 3 || height < 3) return 0.0 to 128.0

        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val luma = DoubleArray(pixels.size)
        var sum = 0.0
        for (i in pixels.indices) {
            val l = lumaOf(pixels[i])
            luma[i] = l
            sum += l
        }
        // Mean luma lies in 0..255 because every channel weight adds up to 1.
        val mean = sum / pixels.size

        val sharpness = computeGridTop3LaplacianSharpness(luma, width, height)
        return sharpness to mean
    }

    /**
     * 基于 4×4 网格的清晰度计算。
     *
     * 将图像划分为 4×4=16 个矩形块，在每个块内（跳过图像最外一圈像素，
     * 使 3×3 核不越界）评估 3×3 拉普拉斯核。
     * 取前三个最清晰的块并返回它们的方差均值。
     */
    internal fun computeGridTop3LaplacianSharpness(luma: DoubleArray, w: Int, h: Int): Double {
        if (w < 3 || h < 3) return 0.0
        // 对于极小的图像，回退到整图拉普拉斯方差。
        if (w < 8 || h < 8) {
            // Uses the interior only, for example 3x3 = 9 kernel positions for a 5x5 image.
            return computeRegionLaplacianVariance(luma, w, 1, w - 1, 1, h - 1) ?: 0.0
        }

        val tileVariances = ArrayList<Double>(SHARPNESS_GRID_SIZE * SHARPNESS_GRID_SIZE)
        for (row in 0 until SHARPNESS_GRID_SIZE) {
            // Integer division tiles the image with no gaps or overlap. For h=384 the rows are
            // 1..96, 96..192, 192..288 and 288..383, with the outermost row clamped off at each
            // end.
            val y0 = (row * h / SHARPNESS_GRID_SIZE).coerceAtLeast(1)
            val y1 = ((row + 1) * h / SHARPNESS_GRID_SIZE).coerceAtMost(h - 1)
            for (col in 0 until SHARPNESS_GRID_SIZE) {
                val x0 = (col * w / SHARPNESS_GRID_SIZE).coerceAtLeast(1)
                val x1 = ((col + 1) * w / SHARPNESS_GRID_SIZE).coerceAtMost(w - 1)
                // Empty tiles contribute nothing instead of adding a zero.
                val v = computeRegionLaplacianVariance(luma, w, x0, x1, y0, y1) ?: continue
                tileVariances.add(v)
            }
        }
        if (tileVariances.isEmpty()) return 0.0
        tileVariances.sortDescending()
        // Averages the largest min(3, tile count) variances, so one sharp subject can score high
        // on a smooth background.
        val takeCount = minOf(SHARPNESS_TOP_TILES, tileVariances.size)
        var sum = 0.0
        for (i in 0 until takeCount) sum += tileVariances[i]
        return sum / takeCount
    }

    /**
     * 计算矩形区域（x0/y0 包含，x1/y1 不包含）内 3x3 拉普拉斯核的
     * 输出方差。如果区域太小无法进行
     * 内核卷积，则返回 null。
     */
    private fun computeRegionLaplacianVariance(
        luma: DoubleArray,
        w: Int,
        x0: Int,
        x1: Int,
        y0: Int,
        y1: Int
    ): Double? {
        // An empty range gives null, which callers either skip or treat as 0.
        if (x1 <= x0 || y1 <= y0) return null
        var laplacianSum = 0.0
        var laplacianSqSum = 0.0
        var count = 0
        for (y in y0 until y1) {
            val row = y * w
            for (x in x0 until x1) {
                val idx = row + x
                // Four-neighbour Laplacian. The caller must keep x in 1..w-2 and y in 1..h-2, or
                // idx±1 and idx±w fall outside the array.
                val lap = luma[idx - w] + luma[idx + w] + luma[idx - 1] + luma[idx + 1] - 4.0 * luma[idx]
                laplacianSum += lap
                laplacianSqSum += lap * lap
                count++
            }
        }
        if (count <= 0) return null
        val mean = laplacianSum / count
        // Variance is computed as E[lap²] − E[lap]². The clamp absorbs small negative rounding
        // errors.
        return (laplacianSqSum / count - mean * mean).coerceAtLeast(0.0)
    }

    /** 标准 Rec. 601 亮度公式。 */
    private fun lumaOf(argb: Int): Double {
        // Alpha is ignored, so transparent pixels count by their colour channels only.
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        return 0.299 * r + 0.587 * g + 0.114 * b
    }

    /**
     * 将位图缩放至 [THUMB_DIM] 并写入应用程序缓存目录中的稳定文件，
     * 文件名为媒体条目 ID。返回文件的绝对路径，
     * 失败时返回 null。如果 [existingPath] 指向已存在的文件，则直接返回它。
     */
    private fun saveSmallThumbnail(
        context: Context,
        mediaId: Long,
        bitmap: Bitmap,
        existingPath: String?
    ): String? {
        // An existing file is returned unchanged and never regenerated, even if the image behind
        // the mediaId has changed.
        if (existingPath != null && File(existingPath).exists()) return existingPath
        return try {
            val dir = File(context.cacheDir, "thumbs").apply { mkdirs() }
            // One file per mediaId, so reanalysing the same id overwrites its thumbnail.
            val file = File(dir, "$mediaId.jpg")
            // For example, a 512x384 analysis bitmap becomes 192x144.
            val thumb = scaleToMax(bitmap, THUMB_DIM)
            file.outputStream().use { out ->
                thumb.compress(Bitmap.CompressFormat.JPEG, 78, out)
            }
            if (thumb !== bitmap) thumb.recycle()
            file.absolutePath
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to save thumbnail for $mediaId", t)
            null
        }
    }

    /**
     * 计算最小的 2 的幂 inSampleSize，使采样后的宽和高
     * 都不超过 [maxDim]。
     */
    internal fun calculateInSampleSize(rawW: Int, rawH: Int, maxDim: Int): Int {
        var sample = 1
        // Doubles until both sides fit. Example: 1500x800 with maxDim 512 gives 4 (375x200),
        // because 2 would still leave 750. Zero sizes return 1.
        while (rawW / sample > maxDim || rawH / sample > maxDim) {
            sample *= 2
        }
        return sample.coerceAtLeast(1)
    }

    /** 等比例缩放，使最大边不超过 [maxDim]。 */
    private fun scaleToMax(bitmap: Bitmap, maxDim: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val maxSide = maxOf(w, h)
        // Returns the input itself when no scaling is needed, and callers rely on this identity.
        if (maxSide <= maxDim) return bitmap
        val scale = maxDim / maxSide.toFloat()
        // Each side is at least 1 px. Example: 4000x10 scaled to 512 gives 512x1.
        val nw = (w * scale).roundToInt().coerceAtLeast(1)
        val nh = (h * scale).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, nw, nh, true)
    }

    /** 返回两个 dHash 值之间的汉明距离（不同的位数）。 */
    fun hammingDistance(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)
}
