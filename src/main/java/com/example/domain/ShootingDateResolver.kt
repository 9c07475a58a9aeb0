package com.example.domain

import android.content.ContentResolver
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.example.model.CaptureTimeReason
import com.example.model.DateSource
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Finds the best shooting date of a media file: file metadata, DATE_TAKEN, file name, modification time. */
object ShootingDateResolver {

    data class ShootingDate(
        val timestampMillis: Long,
        val source: DateSource,
        val hasCaptureTime: Boolean,
        val captureTimeReason: CaptureTimeReason,
    )

    // Each date tag is read with its own offset tag; without one the local time zone applies.
    private val EXIF_DATE_TAGS = listOf(
        ExifInterface.TAG_DATETIME_ORIGINAL to ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
        ExifInterface.TAG_DATETIME_DIGITIZED to ExifInterface.TAG_OFFSET_TIME_DIGITIZED,
        ExifInterface.TAG_DATETIME to ExifInterface.TAG_OFFSET_TIME,
    )

    // ExifInterface fills in width, length, orientation and light source by itself, so only tags
    // like these show that the file really has an EXIF block.
    private val EXIF_BLOCK_TAGS = listOf(
        ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_SOFTWARE,
        ExifInterface.TAG_EXIF_VERSION, ExifInterface.TAG_X_RESOLUTION, ExifInterface.TAG_PIXEL_X_DIMENSION,
        ExifInterface.TAG_COLOR_SPACE, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_IMAGE_DESCRIPTION,
    ) + EXIF_DATE_TAGS.map { it.first }

    private val EXIF_FORMAT = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")
    private val VIDEO_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")
    private val VIDEO_DATE = Regex("""(\d{8}T\d{6})(?:\.\d+)?(Z)?""")

    // A year-month-day run with one separator (or none), not inside a longer number, except that
    // a six-digit time may follow directly (e.g. 20230115101530).
    private val FILENAME_DATE =
        Regex("""(?<!\d)((?:19|20)\d{2})([-_.]?)(0[1-9]|1[0-2])\2(0[1-9]|[12]\d|3[01])(?:(?!\d)|(?=\d{6}(?!\d)))""")

    /** Fallback dates keep the file's known cause (NO_EXIF_BLOCK, READ_ERROR…) for the Stats breakdown, else MediaItem's default reason. */
    fun resolveShootingDate(
        resolver: ContentResolver,
        uri: Uri,
        isImage: Boolean,
        displayName: String,
        mimeType: String,
        dateTakenMs: Long,
        dateModifiedSec: Long,
    ): ShootingDate {
        val (fileMs, cause) = if (isImage) exifTime(resolver, uri, mimeType) else videoTime(resolver, uri)
        return when {
            fileMs != null -> ShootingDate(
                fileMs, if (isImage) DateSource.EXIF else DateSource.VIDEO_METADATA, true, CaptureTimeReason.REAL_CAPTURE_TIME,
            )
            dateTakenMs > 0L -> ShootingDate(dateTakenMs, DateSource.DATE_TAKEN, true, CaptureTimeReason.REAL_CAPTURE_TIME)
            else -> filenameDate(displayName)?.let {
                ShootingDate(it, DateSource.FILENAME, false, cause ?: CaptureTimeReason.FILENAME_DATE_ONLY)
            } ?: if (dateModifiedSec > 0L) {
                ShootingDate(dateModifiedSec * 1_000L, DateSource.ESTIMATED, false, cause ?: CaptureTimeReason.ESTIMATED)
            } else {
                ShootingDate(0L, DateSource.UNKNOWN, false, cause ?: CaptureTimeReason.NO_EXIF_BLOCK)
            }
        }
    }

    /** The EXIF capture time, or null with the reason why there is none. */
    private fun exifTime(resolver: ContentResolver, uri: Uri, mimeType: String): Pair<Long?, CaptureTimeReason?> {
        if (!ExifInterface.isSupportedMimeType(mimeType.lowercase())) return null to CaptureTimeReason.FILE_TYPE_NOT_PARSED
        // Streams are closed quietly: a failing close must not discard what was already read.
        val exif = try {
            val input = resolver.openInputStream(uri) ?: return null to CaptureTimeReason.READ_ERROR
            try { ExifInterface(input) } finally { runCatching { input.close() } }
        } catch (e: Exception) {
            return null to CaptureTimeReason.READ_ERROR
        }
        for ((dateTag, offsetTag) in EXIF_DATE_TAGS) {
            parseExifDate(exif.getAttribute(dateTag), exif.getAttribute(offsetTag))?.let { return it to null }
        }
        val hasBlock = EXIF_BLOCK_TAGS.any { exif.hasAttribute(it) }
        return null to if (hasBlock) CaptureTimeReason.EXIF_NO_DATE_TAG else CaptureTimeReason.NO_EXIF_BLOCK
    }

    private fun parseExifDate(value: String?, offset: String?): Long? = try {
        val zone = offset?.let { runCatching { ZoneOffset.of(it.trim()) }.getOrNull() } ?: ZoneId.systemDefault()
        LocalDateTime.parse(value!!.trim(), EXIF_FORMAT).atZone(zone).toInstant().toEpochMilli().takeIf { it > 0L }
    } catch (e: Exception) {
        null
    }

    /** The container's creation date, or null (with READ_ERROR if the file could not be read). */
    private fun videoTime(resolver: ContentResolver, uri: Uri): Pair<Long?, CaptureTimeReason?> {
        val retriever = MediaMetadataRetriever()
        return try {
            val pfd = resolver.openFileDescriptor(uri, "r") ?: return null to CaptureTimeReason.READ_ERROR
            try { retriever.setDataSource(pfd.fileDescriptor) } finally { runCatching { pfd.close() } }
            parseVideoDate(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)) to null
        } catch (e: Exception) {
            null to CaptureTimeReason.READ_ERROR
        } finally {
            runCatching { retriever.release() }
        }
    }

    // "20230115T101530.000Z" is UTC; without the Z the time is local. The 1904/1970 zero dates are ignored.
    private fun parseVideoDate(raw: String?): Long? {
        val m = VIDEO_DATE.find(raw ?: return null) ?: return null
        return runCatching {
            val t = LocalDateTime.parse(m.groupValues[1], VIDEO_FORMAT)
            if (t.year <= 1970) null
            else t.atZone(if (m.groupValues[2].isEmpty()) ZoneId.systemDefault() else ZoneOffset.UTC).toInstant().toEpochMilli()
        }.getOrNull()
    }

    /** Local midnight of the first plausible date in the file name. */
    private fun filenameDate(name: String): Long? {
        val maxYear = LocalDate.now().year + 1
        return FILENAME_DATE.findAll(name).firstNotNullOfOrNull { m ->
            val (y, _, mo, d) = m.destructured
            runCatching { LocalDate.of(y.toInt(), mo.toInt(), d.toInt()) }.getOrNull()
                ?.takeIf { it.year in 1990..maxYear }
                ?.atStartOfDay(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        }
    }
}
