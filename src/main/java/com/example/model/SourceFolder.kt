/*
 * Six folder sources, each paired with a display name meant for showing.
 */
package com.example.model

enum class SourceFolder(val displayName: String) {
    WHATSAPP("WhatsApp"),
    TELEGRAM("Telegram"),
    DOWNLOADS("Downloads"),
    SCREENSHOTS("Screenshots"),
    CAMERA("Camera"),
    OTHER("Other folders")
}
