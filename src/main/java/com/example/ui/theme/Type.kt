/*
 * Declares two font families and a Material 3 Typography that spreads them across the type scale.
 * The display and headline styles and titleLarge use the Outfit family. The other title, body and
 * label styles use Plus Jakarta Sans. displaySmall is not set, so it keeps the Material 3 default
 * style and font.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.R

/**
 * All four weights point at the same R.font.outfit resource, so a Bold style loads the same file
 * as a Normal one. How heavy the glyphs look therefore depends on that file, not on the weight
 * tag.
 */
val OutfitFontFamily = FontFamily(
    Font(R.font.outfit, FontWeight.Normal),
    Font(R.font.outfit, FontWeight.Medium),
    Font(R.font.outfit, FontWeight.SemiBold),
    Font(R.font.outfit, FontWeight.Bold)
)

/**
 * Same four-weight pattern on one resource, used by titleMedium, titleSmall and every body and
 * label style.
 */
val PlusJakartaFontFamily = FontFamily(
    Font(R.font.plus_jakarta_sans, FontWeight.Normal),
    Font(R.font.plus_jakarta_sans, FontWeight.Medium),
    Font(R.font.plus_jakarta_sans, FontWeight.SemiBold),
    Font(R.font.plus_jakarta_sans, FontWeight.Bold)
)

/**
 * Line heights are fixed sp values of about 1.15 to 1.5 times the font size, for example 48/42 ≈
 * 1.14 for displayLarge and 25/17 ≈ 1.47 for bodyLarge. Only the two display styles tighten letter
 * spacing. headlineSmall and titleLarge are identical, so changing one does not change the other.
 */
val GroundhogTypography = Typography(
    displayLarge = TextStyle(
        fontSize = 42.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = OutfitFontFamily,
        letterSpacing = (-0.5).sp,
        lineHeight = 48.sp
    ),
    displayMedium = TextStyle(
        fontSize = 34.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = OutfitFontFamily,
        letterSpacing = (-0.25).sp,
        lineHeight = 40.sp
    ),
    headlineLarge = TextStyle(
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = OutfitFontFamily,
        lineHeight = 34.sp
    ),
    headlineMedium = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = OutfitFontFamily,
        lineHeight = 30.sp
    ),
    headlineSmall = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = OutfitFontFamily,
        lineHeight = 26.sp
    ),
    titleLarge = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = OutfitFontFamily,
        lineHeight = 26.sp
    ),
    titleMedium = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = PlusJakartaFontFamily,
        lineHeight = 24.sp
    ),
    titleSmall = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = PlusJakartaFontFamily,
        lineHeight = 20.sp
    ),
    bodyLarge = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = PlusJakartaFontFamily,
        lineHeight = 25.sp
    ),
    bodyMedium = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = PlusJakartaFontFamily,
        lineHeight = 22.sp
    ),
    bodySmall = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = PlusJakartaFontFamily,
        lineHeight = 18.sp
    ),
    labelLarge = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = PlusJakartaFontFamily,
        lineHeight = 22.sp
    ),
    labelMedium = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = PlusJakartaFontFamily,
        lineHeight = 18.sp
    ),
    labelSmall = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = PlusJakartaFontFamily,
        lineHeight = 16.sp
    )
)
