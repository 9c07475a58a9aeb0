/*
 * Screenshot age choices, each pairing a short label with a day count; ALL carries zero days.
 */
package com.example.model

enum class ScreenshotAgeFilter(val label: String, val days: Long) {
    ONE_WEEK("1w", 7L),
    TWO_WEEKS("2w", 14L),
    ONE_MONTH("1m", 30L),
    THREE_MONTHS("3m", 90L),
    SIX_MONTHS("6m", 180L),
    ONE_YEAR("1y", 365L),
    TWO_YEARS("2y", 730L),
    ALL("All", 0L)
}
