/*
 * Holds one group of media items with sizes and optional sets, and derives counts, a four-item
 * preview, keeper ids and which items start selected.
 */
package com.example.model

data class MediaGroup(
    val id: String,
    val title: String,
    val subtitle: String,
    val kind: MediaGroupKind,
    val items: List<MediaItem>,
    val totalBytes: Long,
    val reclaimableBytes: Long = totalBytes,
    val sets: List<MediaSet> = emptyList(),
    val sourceFolder: SourceFolder? = null,
    val allScreenshotsCount: Int = 0,
) {
    val itemCount: Int
        get() = items.size

    val previewItems: List<MediaItem>
        get() = items.take(4)

    val keeperIds: Set<Long>
        get() = sets.map { it.keeper.id }.toSet()

    /**
     * Only COPIES groups preselect, taking ids of each set's others that pass the filter below;
     * every other kind returns an empty set.
     */
    fun defaultSelectedIds(nowMillis: Long = System.currentTimeMillis()): Set<Long> {
        return when (kind) {
            MediaGroupKind.COPIES ->
                sets.flatMap { it.others }
                    // Favorites and recent items are never preselected
                    .filter { !it.isFavorite && !it.isWithinLastSevenDays(nowMillis) }
                    .map { it.id }
                    .toSet()

            else -> emptySet()
        }
    }
}
