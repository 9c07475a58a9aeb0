/*
 * Defines two demo-set sizes, each pairing a display title with a description of the photos,
 * screenshots and videos it holds.
 */
package com.example.data

/** User-selectable demo-set sizes. */
enum class DemoSizePreset(val title: String, val description: String) {
    LIGHT(
        title = "Light (≈250 MB – for emulators)",
        description = "1600×1200 photos, compressed PNG screenshots, 6 short 720p videos"
    ),
    FULL(
        title = "Full (≈2.5 GB – for real phones)",
        description = "4000×3000 photos, full PNG screenshots, 6 1080p videos (needs ≥ 6 GB free)"
    )
}
