package com.example.model

/**
 * Begründet, warum als „Aufnahmezeit" die angezeigte (Fall-back-)Zeit
 * gezeigt wird statt der echten Aufnahmezeit.
 */
enum class CaptureTimeReason(val label: String) {
    /** Echte Aufnahmezeit gelesen. */
    REAL_CAPTURE_TIME("Real capture time"),

    /** Datei hat gar keinen eingebetteten Exif-Block. */
    NO_EXIF_BLOCK("no EXIF block found"),

    /** Exif-Block vorhanden, aber ohne Datum. */
    EXIF_NO_DATE_TAG("EXIF without a date tag"),

    /** Dateityp wird gar nicht geparst. */
    FILE_TYPE_NOT_PARSED("file type not parsed"),

    /** Lesefehler. */
    READ_ERROR("read error"),

    /** Gefallen auf das Datum im Dateinamen (nur Datum, keine Uhrzeit). */
    FILENAME_DATE_ONLY("from file name only (date without time)"),

    /** Gefallen auf eine Schätzung. */
    ESTIMATED("estimated"),
}
