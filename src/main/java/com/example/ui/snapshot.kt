/*
 * Copies the merged map's items into a new list, in insertion order.
 */
package com.example.ui

import com.example.model.MediaItem

fun snapshot(mergedMap: LinkedHashMap<Long, MediaItem>): List<MediaItem> =
    mergedMap.values.toList()
