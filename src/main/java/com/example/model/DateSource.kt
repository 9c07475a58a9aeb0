package com.example.model

/** Datenquelle einer Datei. */
enum class DateSource {
    /** EXIF-Metadaten. */
    EXIF,
    /** Metadaten des Videos. */
    VIDEO_METADATA,
    /** Abgeleitet aus dem Dateinamen. */
    FILENAME,
    /** Aufnahmezeit (DATE_TAKEN). */
    DATE_TAKEN,
    /** Bloß geschätzt. */
    ESTIMATED,
    /** Unbekannt. */
    UNKNOWN,
}
