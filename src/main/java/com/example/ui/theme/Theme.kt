/*
 * Builds the app's Material 3 theme from a dark or light colour scheme, fixed rounded shapes and
 * GroundhogTypography. It also provides a GroundhogPalette through a composition local, so content
 * can read brand colours that the Material scheme has no slot for. Both schemes map the same
 * accents to the primary, secondary, tertiary and error roles. They differ in backgrounds, text
 * colours and container alpha. Callers wrap their UI in GroundhogCleanTheme and read the palette
 * with LocalGroundhogPalette.current.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

/**
 * Containers are the accents at 18% alpha, so they tint the dark surface beneath them rather than
 * cover it. onPrimary is DarkBg, so text on amber is dark.
 */
private val DarkColorScheme = darkColorScheme(
    primary = BrandAmber,
    onPrimary = DarkBg,
    primaryContainer = BrandAmber.copy(alpha = 0.18f),
    onPrimaryContainer = BrandWhite,
    secondary = BrandPurple,
    onSecondary = BrandWhite,
    secondaryContainer = BrandPurple.copy(alpha = 0.18f),
    onSecondaryContainer = BrandWhite,
    tertiary = BrandBlue,
    onTertiary = BrandWhite,
    tertiaryContainer = BrandBlue.copy(alpha = 0.18f),
    onTertiaryContainer = BrandWhite,
    background = DarkBg,
    onBackground = BrandWhite,
    surface = DarkSurface,
    onSurface = BrandWhite,
    surfaceVariant = DarkSurfaceHigh,
    onSurfaceVariant = DarkTextMuted,
    error = BrandRed,
    onError = BrandWhite,
    errorContainer = BrandRed.copy(alpha = 0.18f),
    onErrorContainer = BrandWhite,
    outline = DarkOutline,
    outlineVariant = DarkOutlineSubtle,
    surfaceContainerHigh = DarkSurfaceHigh,
    surfaceContainerLow = DarkSurfaceLow,
)

/**
 * Secondary, tertiary and error containers use 14% alpha here, while primaryContainer stays at
 * 18%; their content colour is dark text, except onErrorContainer, which is red on a red tint.
 * outline and outlineVariant share one colour.
 */
private val LightColorScheme = lightColorScheme(
    primary = BrandAmber,
    onPrimary = LightTextDark,
    primaryContainer = BrandAmber.copy(alpha = 0.18f),
    onPrimaryContainer = LightTextDark,
    secondary = BrandPurple,
    onSecondary = BrandWhite,
    secondaryContainer = BrandPurple.copy(alpha = 0.14f),
    onSecondaryContainer = LightTextDark,
    tertiary = BrandBlue,
    onTertiary = BrandWhite,
    tertiaryContainer = BrandBlue.copy(alpha = 0.14f),
    onTertiaryContainer = LightTextDark,
    background = LightBg,
    onBackground = LightTextDark,
    surface = LightSurface,
    onSurface = LightTextDark,
    surfaceVariant = LightSurfaceHigh,
    onSurfaceVariant = LightTextMuted,
    error = BrandRed,
    onError = BrandWhite,
    errorContainer = BrandRed.copy(alpha = 0.14f),
    onErrorContainer = BrandRed,
    outline = LightOutline,
    outlineVariant = LightOutline,
    surfaceContainerHigh = LightSurfaceHigh,
    surfaceContainerLow = LightSurfaceLow,
)

/**
 * Corner radii grow with size from 10 to 28 dp; components pick them up through
 * MaterialTheme.shapes.
 */
val GroundhogShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Because it is static, changing the provided value recomposes the whole subtree below. The
 * default palette lets code outside GroundhogCleanTheme still read the brand colours.
 */
val LocalGroundhogPalette = staticCompositionLocalOf { GroundhogPalette() }

@Composable
fun GroundhogCleanTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to true, so the UI is dark unless a caller passes false.
    val scheme = if (darkTheme) DarkColorScheme else LightColorScheme
    // The palette uses its defaults and does not depend on darkTheme, so brand colours are the
    // same in both modes.
    val palette = GroundhogPalette()

    // The provider wraps MaterialTheme, so content sees both the palette and the Material scheme.
    CompositionLocalProvider(LocalGroundhogPalette provides palette) {
        MaterialTheme(
            colorScheme = scheme,
            shapes = GroundhogShapes,
            typography = GroundhogTypography,
            content = content,
        )
    }
}
