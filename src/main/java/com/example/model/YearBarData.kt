/*
 * Pairs a year with its media items; count is read from the list size.
 */
package com.example.model

data class YearBarData(
    val year: Int,
    val items: List<MediaItem>
) {
    val count: Int get() = items.size
}
