/*
 * One weekday-and-hour heatmap cell with its media items.
 */
package com.example.model

data class HeatCellData(
    val weekdayIndex: Int,
    val hour: Int,
    val items: List<MediaItem>
) {
    /**
     * Derived from items on every read.
     */
    val count: Int get() = items.size
}
