package app.alrinor.vpn.desktop.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Brand color tokens for the desktop shell. Two modes only (light / dark).
 */
@Immutable
data class DesktopBrandColors(
    val white: Color,
    val blue: Color,
    val blueLight: Color,
    val blueDark: Color,
    val blueDarkest: Color,
    val cloud: Color,
    val background: Color,
    val surface: Color,          // primary card
    val surfaceElevated: Color,  // thumb / hover lift over the surface
    val surfaceSunken: Color,    // recessed tracks / actions
    val outline: Color,
    val textPrimary: Color,
    val textMuted: Color,
    val textFaint: Color,
    val glow: Color,
    val glowAlpha: Float,
    val success: Color,
    val error: Color,
    val gold: Color,
    val goldDark: Color,         // warning fill / CTA tint
    val goldText: Color,         // gold-as-text tone
    val cardOutline: Color,      // card border
    val scrim: Color,            // modal backdrop
    val connectGradient: List<Color>,
    val wordmarkGradient: List<Color>,
    val authHeaderGradient: List<Color>,
    val isDark: Boolean,
)
