/*
 * Groups the brand colours into one value whose defaults are the constants above; mosaicBorder
 * defaults to white at 45% opacity.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

data class GroundhogPalette(
    val amber: Color = BrandAmber,
    val red: Color = BrandRed,
    val purple: Color = BrandPurple,
    val blue: Color = BrandBlue,
    val pink: Color = BrandPink,
    val grey: Color = BrandGrey,
    val green: Color = BrandGreen,
    val white: Color = BrandWhite,
    val mosaicBorder: Color = BrandWhite.copy(alpha = 0.45f)
)
