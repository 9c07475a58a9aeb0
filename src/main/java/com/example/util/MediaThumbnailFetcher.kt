/*
 * A Coil fetcher that turns a MediaItem into a thumbnail drawable by trying sources in order. It
 * first decodes an existing thumbnail file at smallThumbPath down to about 360 px. Next it tries
 * the platform thumbnail API on Android Q and later. Last come the legacy MediaStore thumbnails or
 * a frame taken from the video. Each step logs its own failure and falls through to the next.
 * fetch returns null only when every source yields nothing or throws.
 */
package com.example.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.util.Size

import coil.ImageLoader
import coil.decode.DataSource
import coil.fetch.DrawableResult
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.request.Options

import com.example.model.MediaItem
import com.example.model.MediaType

import java.io.File

class MediaThumbnailFetcher(
    private val context: Context,
    private val item: MediaItem,
    private val options: Options
) : Fetcher {

    /**
     * Passes the application context, so a fetcher never holds on to the caller's possibly
     * short-lived context.
     */
    class Factory(private val context: Context) : Fetcher.Factory<MediaItem> {
        override fun create(data: MediaItem, options: Options, imageLoader: ImageLoader): Fetcher {
            return MediaThumbnailFetcher(context.applicationContext, data, options)
        }
    }

    override suspend fun fetch(): FetchResult? {
        return try {
            // 1. Try already-generated small local cache thumb on disk
            val cachedPath = item.smallThumbPath
            if (cachedPath != null) {
                val file = File(cachedPath)
                if (file.exists()) {
                    // Uses the same 360 limit as targetPx below, so cached and generated
                    // thumbnails come out at a similar size.
                    val decoded = decodeFileSampled(cachedPath, maxDim = 360)
                    if (decoded != null) {
                        return DrawableResult(
                            drawable = BitmapDrawable(context.resources, decoded),
                            isSampled = true,
                            dataSource = DataSource.DISK
                        )
                    }
                }
            }

            // 2. Fallback to generating local system thumbnails in-memory
            val bitmap = loadLocalThumbnail(
                context = context,
                uri = item.uri,
                id = item.id,
                isVideo = item.mediaType == MediaType.VIDEO,
                targetPx = 360
            )
            if (bitmap != null) {
                return DrawableResult(
                    drawable = BitmapDrawable(context.resources, bitmap),
                    isSampled = true,
                    dataSource = DataSource.DISK
                )
            }
            // Reached when the cached file is absent or undecodable and every system source
            // returned null.
            null
        } catch (t: Throwable) {
            // Any exception from the whole chain ends here, is logged with the item id and becomes
            // a null result.
            Log.w("MediaThumbnailFetcher", "Thumbnail fetch failed for ${item.id}", t)
            null
        }
    }

    private fun decodeFileSampled(path: String, maxDim: Int): Bitmap? {
        return try {
            // This first pass reads only the header to get the dimensions. If the file can't be
            // parsed, the dimensions are not positive and the method returns null before any
            // pixels are decoded.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            val width = bounds.outWidth
            val height = bounds.outHeight
            if (width <= 0 || height <= 0) return null

            // Doubles the sample size until both sides fit within maxDim. For example, a 4000x3000
            // image at maxDim 360 goes through 1, 2, 4, 8 and 16, decoding at 250x187. The result
            // can end up as small as about half of maxDim.
            var inSampleSize = 1
            while (width / inSampleSize > maxDim || height / inSampleSize > maxDim) {
                inSampleSize *= 2
            }

            val decodeOptions = BitmapFactory.Options().apply {
                this.inSampleSize = inSampleSize
            }
            BitmapFactory.decodeFile(path, decodeOptions)
        } catch (t: Throwable) {
            Log.w("MediaThumbnailFetcher", "Failed decoding cached thumb $path", t)
            null
        }
    }

    private fun loadLocalThumbnail(context: Context, uri: Uri, id: Long, isVideo: Boolean, targetPx: Int): Bitmap? {
        // On Q and later, a failure here is only logged, and control falls through to the legacy
        // paths instead of returning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                return context.contentResolver.loadThumbnail(uri, Size(targetPx, targetPx), null)
            } catch (t: Throwable) {
                Log.d("MediaThumbnailFetcher", "loadThumbnail fallback for $uri: ${t.message}")
            }
        }

        // Videos need a frame grabbed from the stream, while images use the legacy MediaStore
        // thumbnail looked up by id.
        return if (isVideo) {
            loadVideoFrameFallback(context, uri, id, targetPx)
        } else {
            try {
                @Suppress("DEPRECATION")
                MediaStore.Images.Thumbnails.getThumbnail(context.contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
            } catch (t: Throwable) {
                Log.w("MediaThumbnailFetcher", "Legacy image thumbnail failed for $id", t)
                null
            }
        }
    }

    private fun loadVideoFrameFallback(context: Context, uri: Uri, id: Long, targetPx: Int): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            // getScaledFrameAtTime exists from API 27. The time -1 lets the retriever pick a
            // representative frame, and targetPx bounds both sides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                retriever.getScaledFrameAtTime(
                    -1,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    targetPx,
                    targetPx
                )
            } else {
                // Before API 27, the frame comes back unscaled at the video's full size.
                retriever.frameAtTime
            }
        } catch (t: Throwable) {
            // If the retriever fails, the MediaStore video thumbnail is tried next, and an error
            // there becomes null without a second log.
            Log.w("MediaThumbnailFetcher", "Video frame fallback failed for $id", t)
            try {
                @Suppress("DEPRECATION")
                MediaStore.Video.Thumbnails.getThumbnail(context.contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null)
            } catch (_: Throwable) {
                null
            }
        } finally {
            // Runs on every path. runCatching keeps a failing release from replacing the frame or
            // thumbnail already chosen.
            runCatching { retriever.release() }
        }
    }
}
