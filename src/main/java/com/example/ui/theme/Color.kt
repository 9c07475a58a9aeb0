/*
 * Declares the fixed colour constants for the theme: a brand accent set used in both modes, plus
 * background, surface, outline and muted-text tones for a dark and a light scheme. Each value is
 * ARGB with alpha FF, so every constant is fully opaque.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val BrandAmber = Color(0xFFF59E0B)
val BrandRed = Color(0xFFEF4444)
val BrandPurple = Color(0xFF8B5CF6)
val BrandBlue = Color(0xFF3B82F6)
val BrandPink = Color(0xFFEC4899)
val BrandGrey = Color(0xFF6B7280)
val BrandGreen = Color(0xFF22C55E)
val BrandWhite = Color(0xFFFFFFFF)

val DarkBg = Color(0xFF0B0F17)
val DarkSurface = Color(0xFF131924)
val DarkSurfaceLow = Color(0xFF0F141E)
val DarkSurfaceHigh = Color(0xFF1C2433)
val DarkOutline = Color(0xFF2B3547)
val DarkOutlineSubtle = Color(0xFF1E2636)
val DarkTextMuted = Color(0xFF9CA3AF)

val LightBg = Color(0xFFF8FAFC)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceLow = Color(0xFFF1F5F9)
val LightSurfaceHigh = Color(0xFFE2E8F0)
val LightOutline = Color(0xFFCBD5E1)
val LightTextDark = Color(0xFF0F172A)
val LightTextMuted = Color(0xFF6B7280)
