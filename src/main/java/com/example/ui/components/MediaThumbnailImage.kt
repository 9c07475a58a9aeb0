/*
 * Draws a cropped thumbnail for a media item with a Coil image loader taken from a composition
 * local, and puts a play badge over videos. The image request is remembered per item identity and
 * modification time, so recomposition reuses it. Its memory cache key holds the same values, so a
 * changed file gets a new cache entry.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.util.Formatters

/**
 * Defaults to null, so a screen must provide a loader above this composable or no image is drawn.
 */
val LocalAppImageLoader = staticCompositionLocalOf<ImageLoader?> { null }

@Composable
fun MediaThumbnailImage(
    item: MediaItem,
    modifier: Modifier = Modifier,
    showVideoBadge: Boolean = true
) {
    val context = LocalContext.current
    val imageLoader = LocalAppImageLoader.current
    // Only these keys rebuild the request; a change to another field such as displayName reuses
    // the old one.
    val request = remember(item.id, item.dateModifiedSec, item.mediaType, context) {
        // The key is built from type, id and modification seconds, so id 42 modified at 1234 gives
        // a key ending in _42_1234. The 360 size asks Coil for a 360 by 360 pixel target.
        ImageRequest.Builder(context)
            .data(item)
            .memoryCacheKey("thumb_${item.mediaType}_${item.id}_${item.dateModifiedSec}")
            .size(360)
            .build()
    }

    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // Without a loader the box shows only the surfaceVariant background and any badge; the
        // empty loading and error slots leave that same background visible.
        if (imageLoader != null) {
            SubcomposeAsyncImage(
                model = request,
                contentDescription = item.displayName,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                loading = { Box(Modifier.fillMaxSize()) },
                error = { Box(Modifier.fillMaxSize()) },
                contentScale = ContentScale.Crop
            )
        }

        if (showVideoBadge && item.mediaType == MediaType.VIDEO) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(6.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color.Black.copy(alpha = 0.68f)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Rounded.PlayArrow,
                        contentDescription = "Video",
                        modifier = Modifier.size(14.dp),
                        tint = Color.White
                    )
                    // A zero or negative duration shows the icon alone, and the spacer is skipped
                    // with it so no gap trails the icon.
                    if (item.durationMillis > 0L) {
                        Spacer(Modifier.width(2.dp))
                        Text(
                            text = Formatters.formatDuration(item.durationMillis),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}
