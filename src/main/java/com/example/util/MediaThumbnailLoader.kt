/*
 * Builds a Coil ImageLoader on the application context. It routes MediaItem requests to the
 * thumbnail fetcher, caps its memory cache at 15% of available app memory and crossfades images
 * in.
 */
package com.example.util

import android.content.Context

import coil.ImageLoader
import coil.memory.MemoryCache

import com.example.model.MediaItem

/**
 * ImageLoader that loads [MediaItem] thumbnails through [MediaThumbnailFetcher].
 */
fun createLocalOnlyImageLoader(context: Context): ImageLoader {
    val appCtx = context.applicationContext
    return ImageLoader.Builder(appCtx)
        .components {
            // Registering the factory under MediaItem's class is what sends requests whose data is
            // a MediaItem to this fetcher.
            add(MediaThumbnailFetcher.Factory(appCtx), MediaItem::class.java)
        }
        .memoryCache {
            MemoryCache.Builder(appCtx)
                .maxSizePercent(0.15)
                .build()
        }
        .crossfade(true)
        .build()
}
