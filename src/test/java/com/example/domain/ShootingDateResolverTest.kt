/*
 * Checks the order in which resolveShootingDate picks a time, and the source and reason it
 * reports: EXIF original time with its offset, then the plain EXIF date, then date taken, then a
 * date in the file name, then the modification time. Each test runs with the default zone set to
 * Asia/Kolkata and restored afterwards, so local() and midnight() convert in that zone. Images are
 * tiny JPEGs made by jpeg() and passed through resolve(). The video test gives each call its own
 * metadata key.
 */
package com.example.domain

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.model.CaptureTimeReason
import com.example.model.DateSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.TimeZone

@RunWith(AndroidJUnit4::class)
class ShootingDateResolverTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Read when the test object is built, before setZone runs, so restoreZone puts back the
     * machine's own zone for later tests.
     */
    private val machineZone = TimeZone.getDefault()

    /** A zone off UTC, so that local, offset and UTC times all differ. */
    @Before
    fun setZone() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))

    @After
    fun restoreZone() = TimeZone.setDefault(machineZone)

    /** A small JPEG with the given EXIF tags. */
    private fun jpeg(name: String, vararg tags: Pair<String, String>): File {
        val file = File(context.cacheDir, name)
        // A 16×16 bitmap compressed at quality 90 gives a readable JPEG; any tags are then written
        // into this same file.
        file.outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // With no tags the file stays as compressed, which the none and bare cases rely on to
        // carry no date tag.
        if (tags.isNotEmpty()) {
            val exif = ExifInterface(file)
            tags.forEach { (tag, value) -> exif.setAttribute(tag, value) }
            exif.saveAttributes()
        }
        return file
    }

    /**
     * Zero for dateTakenMs or dateModifiedSec leaves that input unset; the fourth argument is true
     * here and false in the video test.
     */
    private fun resolve(
        file: File,
        name: String = "photo.jpg",
        mime: String = "image/jpeg",
        dateTakenMs: Long = 0L,
        dateModifiedSec: Long = 0L,
    ) = ShootingDateResolver.resolveShootingDate(
        context.contentResolver, Uri.fromFile(file), true, name, mime, dateTakenMs, dateModifiedSec,
    )

    /**
     * Epoch millis of a wall-clock time in the default zone, here +05:30, so 2021-06-01T08:00
     * gives 02:30 UTC.
     */
    private fun local(text: String) = LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun midnight(y: Int, m: Int, d: Int) = LocalDate.of(y, m, d).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun exifOriginalTimeWithItsOffsetComesFirst() {
        val file = jpeg(
            "exif.jpg",
            ExifInterface.TAG_DATETIME_ORIGINAL to "2023:01:15 10:15:30",
            ExifInterface.TAG_OFFSET_TIME_ORIGINAL to "+02:00",
            ExifInterface.TAG_DATETIME to "2020:01:01 00:00:00",
        )
        val d = resolve(file, name = "IMG_20190101.jpg", dateTakenMs = 5_000L)
        // 10:15:30 at +02:00 is 08:15:30 UTC; the plain date tag, the 5000 ms date taken and the
        // 2019 name date are all passed over.
        assertEquals(OffsetDateTime.parse("2023-01-15T10:15:30+02:00").toInstant().toEpochMilli(), d.timestampMillis)
        assertEquals(DateSource.EXIF, d.source)
        assertEquals(true, d.hasCaptureTime)
        assertEquals(CaptureTimeReason.REAL_CAPTURE_TIME, d.captureTimeReason)

        // Without the original time the plain date tag counts, in local time.
        val plain = resolve(jpeg("plain.jpg", ExifInterface.TAG_DATETIME to "2021:06:01 08:00:00"))
        assertEquals(local("2021-06-01T08:00:00"), plain.timestampMillis)
        assertEquals(DateSource.EXIF, plain.source)
    }

    @Test
    fun dateTakenIsARealCaptureTimeWhenTheFileHasNone() {
        // No EXIF date, so the date-taken value wins over the 2019 name date and comes back
        // unchanged.
        val d = resolve(jpeg("none.jpg"), name = "IMG_20190101.jpg", dateTakenMs = 1_600_000_000_000L)
        assertEquals(1_600_000_000_000L, d.timestampMillis)
        assertEquals(DateSource.DATE_TAKEN, d.source)
        assertEquals(true, d.hasCaptureTime)
        assertEquals(CaptureTimeReason.REAL_CAPTURE_TIME, d.captureTimeReason)
    }

    @Test
    fun fallbacksKeepTheReasonTheFileHadNoCaptureTime() {
        // EXIF block without a date: the file-name date is used.
        val named = resolve(jpeg("make.jpg", ExifInterface.TAG_MAKE to "Cam"), name = "IMG_20230115_101530.jpg", dateModifiedSec = 1_000L)
        // The name gives midnight on 2023-01-15, dropping 10:15:30, and wins over the modification
        // time; the reason still points at the EXIF block.
        assertEquals(listOf(midnight(2023, 1, 15), DateSource.FILENAME, false, CaptureTimeReason.EXIF_NO_DATE_TAG),
            listOf(named.timestampMillis, named.source, named.hasCaptureTime, named.captureTimeReason))

        // No EXIF block and no date in the name: the modification time is an estimate.
        val estimated = resolve(jpeg("bare.jpg"), name = "holiday.jpg", dateModifiedSec = 1_000L)
        // 1_000 seconds of modification time come back as 1_000 × 1000 = 1_000_000 ms.
        assertEquals(listOf(1_000_000L, DateSource.ESTIMATED, false, CaptureTimeReason.NO_EXIF_BLOCK),
            listOf(estimated.timestampMillis, estimated.source, estimated.hasCaptureTime, estimated.captureTimeReason))

        // JPEG bytes under a GIF MIME type are not parsed; with no name date and modification time
        // zero the result is 0 and UNKNOWN.
        val gif = resolve(jpeg("anim.gif"), name = "anim.gif", mime = "image/gif")
        assertEquals(listOf(0L, DateSource.UNKNOWN, CaptureTimeReason.FILE_TYPE_NOT_PARSED),
            listOf(gif.timestampMillis, gif.source, gif.captureTimeReason))

        val missing = resolve(File(context.cacheDir, "missing.jpg"), dateModifiedSec = 1_000L)
        assertEquals(CaptureTimeReason.READ_ERROR, missing.captureTimeReason)
    }

    @Test
    fun fileNameDateMustBeAPlausibleStandaloneDate() {
        // Never created: with the GIF MIME type the file is not read, so each result comes from
        // the name alone.
        val file = File(context.cacheDir, "unused.gif")
        fun nameDate(name: String) = resolve(file, name = name, mime = "image/gif").timestampMillis
        assertEquals(midnight(2023, 1, 15), nameDate("20230115101530.jpg"))
        assertEquals(midnight(2023, 1, 15), nameDate("PXL_2023-01-15-10-15.jpg"))
        assertEquals(0L, nameDate("IMG_120230115.jpg")) // inside a longer number
        assertEquals(0L, nameDate("IMG_2023-01_15.jpg")) // mixed separators
        assertEquals(0L, nameDate("IMG_20230230.jpg")) // no such day
        assertEquals(0L, nameDate("IMG_19850115.jpg")) // before 1990
        assertEquals(0L, nameDate("IMG_${LocalDate.now().year + 2}0115.jpg")) // too far ahead
    }

    @Test
    fun videoCreationDateIsReadAsUtcAndZeroDatesAreSkipped() {
        val clip = File(context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(16)) }
        var source = ""
        // The retriever stand-in keys its metadata by data source; name the one opened next.
        DataSource.setFileDescriptorTransform { _, _ -> source }
        fun video(date: String?, name: String = "clip.mp4", modifiedSec: Long = 0L): ShootingDateResolver.ShootingDate {
            // A separate key per date keeps metadata added by an earlier call from answering a
            // later one; null gives a key with no metadata.
            source = "clip-$date"
            if (date != null) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_DATE, date)
            return ShootingDateResolver.resolveShootingDate(context.contentResolver, Uri.fromFile(clip), false, name, "video/mp4", 0L, modifiedSec)
        }
        try {
            // The trailing Z marks UTC, so 10:15:30Z comes back without any Kolkata shift.
            val utc = video("20230115T101530.000Z")
            assertEquals(listOf(OffsetDateTime.parse("2023-01-15T10:15:30Z").toInstant().toEpochMilli(), DateSource.VIDEO_METADATA, true),
                listOf(utc.timestampMillis, utc.source, utc.hasCaptureTime))
            assertEquals(local("2023-01-15T10:15:30"), video("20230115T101530").timestampMillis)
            // A zero date or none: no cause of its own, so the fallback's own reason shows.
            val named = video("19040101T000000.000Z", name = "VID_20220310_120000.mp4")
            assertEquals(listOf(midnight(2022, 3, 10), DateSource.FILENAME, CaptureTimeReason.FILENAME_DATE_ONLY),
                listOf(named.timestampMillis, named.source, named.captureTimeReason))
            // No date metadata and no name date, so 1_000 s of modification time gives the
            // ESTIMATED reason.
            assertEquals(CaptureTimeReason.ESTIMATED, video(null, modifiedSec = 1_000L).captureTimeReason)
        } finally {
            // Clears the transform so later tests open data sources normally.
            DataSource.reset()
        }
    }
}
