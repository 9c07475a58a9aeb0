/*
 * Lists the seven group kinds; only COPIES gets preselected items.
 */
package com.example.model

enum class MediaGroupKind {
    COPIES,
    LOOKALIKES,
    BLURRY,
    TOO_DARK,
    SCREENSHOTS,
    VIDEOS,
    SOURCE_FOLDER,
}
