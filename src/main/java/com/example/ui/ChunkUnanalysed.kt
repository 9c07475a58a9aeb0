package com.example.ui

import com.example.model.MediaItem

/**
 * Chunk the list of items that still need analysis into batches suitable for parallel processing.
 */
internal fun GroundhogCleanViewModel.chunkUnanalysed(unanalysed: List<MediaItem>): List<List<MediaItem>> =
    unanalysed.chunked(GroundhogCleanViewModel.BATCH_SIZE)
