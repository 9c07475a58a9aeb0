/*
 * Turns byte counts, item counts, timestamps and durations into short display strings. Sizes use
 * decimal units, so 1 KB is 1,000 bytes and 1 GB is 1,000,000,000 bytes. The two shared
 * DecimalFormat patterns take the default locale's decimal separator when the object is first
 * initialised.
 */
package com.example.util

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Formatters {

    private val oneDecimal = DecimalFormat("0.0")
    private val twoDecimal = DecimalFormat("0.00")

    /**
     * Precision drops as the value grows. For example, 12,345,000,000 bytes is 12.345 GB, which
     * prints as "12.3 GB". 150,000,000,000 bytes prints as "150 GB", with the fraction truncated
     * by toInt.
     */
    fun formatGb(bytes: Long): String {
        val gb = bytes / 1_000_000_000.0
        return when {
            gb >= 100 -> "${gb.toInt()} GB"
            gb >= 10 -> "${oneDecimal.format(gb)} GB"
            else -> "${twoDecimal.format(gb)} GB"
        }
    }

    /**
     * Picks the largest unit the value reaches. 1,500,000,000 gives "1.5 GB", and 999,999 gives
     * "999 KB" because the KB branch uses integer division. Negative input is clamped first and
     * prints "0 B".
     */
    fun formatSizeAuto(bytes: Long): String {
        val safeBytes = bytes.coerceAtLeast(0L)
        return when {
            safeBytes >= 1_000_000_000L -> "${oneDecimal.format(safeBytes / 1_000_000_000.0)} GB"
            safeBytes >= 1_000_000L -> {
                val mb = safeBytes / 1_000_000.0
                if (mb >= 100) "${mb.toInt()} MB" else "${oneDecimal.format(mb)} MB"
            }
            safeBytes >= 1_000L -> "${safeBytes / 1_000} KB"
            else -> "$safeBytes B"
        }
    }

    /**
     * Always reports MB, whatever the size. For example, 2,345,000 bytes prints "2.3 MB", and
     * 250,000,000 bytes prints "250 MB".
     */
    fun formatMb(bytes: Long): String {
        val safeBytes = bytes.coerceAtLeast(0L)
        val mb = safeBytes / 1_000_000.0
        return buildString {
            if (mb >= 100) {
                append(mb.toInt())
            } else {
                append(oneDecimal.format(mb))
            }
            append(" MB")
        }
    }

    /**
     * Only exactly 1 takes the singular, so 0 uses the plural. "%,d" groups digits by the default
     * locale, giving "1,234" in English.
     */
    fun formatCount(count: Int, singular: String, plural: String): String {
        return if (count == 1) {
            "1 $singular"
        } else {
            "%,d $plural".format(count)
        }
    }

    /**
     * Creates a new SimpleDateFormat on every call, using the default locale and time zone.
     */
    fun formatDate(millis: Long): String {
        return SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(millis))
    }

    /**
     * Minutes never roll over into hours. 125,400 ms prints "2:05", 3,700,000 ms prints "61:40",
     * and negative input prints "0:00".
     */
    fun formatDuration(durationMillis: Long): String {
        val totalSeconds = (durationMillis / 1000L).coerceAtLeast(0L)
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format("%d:%02d", minutes, seconds)
    }
}
