/*
 * Holds two fixed brand colour sets, one dark and one light, and builds a Material3 ColorScheme
 * from each. AlriNorDesktopTheme picks one brand set and its matching scheme from a single flag.
 * It then installs the brand set through LocalDesktopBrandColors and the scheme through
 * MaterialTheme, so both brand-aware and stock Material components read the same mode. Gradient
 * lists come from the shared BrandPalette, and each raw entry is wrapped with Color(it).
 * brandTextFieldColors maps Brand properties onto every OutlinedTextField state, so focused,
 * disabled and error fields use the same surface.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import app.alrinor.vpn.ui.BrandPalette

// ── Brand palette ─────────────────

// Arguments are passed in DesktopBrandColors' constructor order.
val DesktopDarkBrandColors = DesktopBrandColors(
    Color(0xFFFFFFFF),
    Color(0xFF4FA3E3),
    Color(0xFF6FB7EC),
    Color(0xFF235A9E),
    Color(0xFF15366B),
    Color(0xFFA8CFEC),
    Color(0xFF04070E),
    Color(0xFF0C1320),
    Color(0xFF141D2E),
    Color(0xFF0A1220),
    Color(0xFF22304A),
    Color(0xFFE9EDF3),
    Color(0xFF8A93A3),
    Color(0xFF6E7787),
    Color(0xFF6D4BD8),
    0.45f,
    Color(0xFF3FB984),
    Color(0xFFE5484D),
    Color(0xFFE8B84B),
    Color(0xFFB98A22),
    Color(0xFFE8B84B),
    Color(0x00000000L),
    Color(0xC704070E),
    BrandPalette.connectGradient.map { Color(it) },
    BrandPalette.wordmarkGradient.map { Color(it) },
    BrandPalette.authHeaderGradient.map { Color(it) },
    true,
)

/**
 * Uses the same constructor order as the dark set, with three differences: 0.35f replaces 0.45f,
 * the gradients come from BrandPalette.Light, and the final flag is false.
 */
val DesktopLightBrandColors = DesktopBrandColors(
    Color(0xFFFFFFFF),
    Color(0xFF2F78C4),
    Color(0xFF4FA3E3),
    Color(0xFF235A9E),
    Color(0xFF15366B),
    Color(0xFFA8CFEC),
    Color(0xFFF2F5FA),
    Color(0xFFFFFFFF),
    Color(0xFFE6ECF4),
    Color(0xFFEEF2F7),
    Color(0xFFDCE3EE),
    Color(0xFF0E1726),
    Color(0xFF586375),
    Color(0xFF6B7586),
    Color(0xFF6D4BD8),
    0.35f,
    Color(0xFF177A4E),
    Color(0xFFC8323A),
    Color(0xFFE8B84B),
    Color(0xFFB98A22),
    Color(0xFF946500),
    Color(0xFFE3E9F2),
    Color(0x730E1726L),
    BrandPalette.Light.connectGradient.map { Color(it) },
    BrandPalette.Light.wordmarkGradient.map { Color(it) },
    BrandPalette.Light.authHeaderGradient.map { Color(it) },
    false,
)

// Default composition-local value — the desktop is dark-first.
// Callers that want light mode override it via CompositionLocalProvider.
val LocalDesktopBrandColors: ProvidableCompositionLocal<DesktopBrandColors> =
    staticCompositionLocalOf { DesktopDarkBrandColors }

// Material3 mapping for both modes, so Material components get consistent color tokens.
private val DesktopDarkMaterialColors: ColorScheme = DesktopDarkBrandColors.toDarkScheme()
/**
 * Top-level vals initialise in file order, so these schemes must stay below the palette vals they
 * read; placed above them, they would see an uninitialised palette.
 */
private val DesktopLightMaterialColors: ColorScheme = DesktopLightBrandColors.toLightScheme()

/**
 * Several Material roles share one brand colour. Surface and surfaceDim reuse background, the
 * container tiers collapse onto surface and surfaceElevated, and errorContainer equals error with
 * white on it. A palette change therefore moves many Material tokens at once.
 */
private fun DesktopBrandColors.toDarkScheme(): ColorScheme = darkColorScheme(
    primary = blue,
    onPrimary = white,
    primaryContainer = blueDark,
    onPrimaryContainer = white,
    secondary = blueDark,
    onSecondary = white,
    secondaryContainer = surfaceElevated,
    onSecondaryContainer = textPrimary,
    tertiary = gold,
    onTertiary = background,
    tertiaryContainer = goldDark,
    onTertiaryContainer = white,
    background = background,
    onBackground = textPrimary,
    surface = background,
    onSurface = textPrimary,
    surfaceVariant = surface,
    onSurfaceVariant = textMuted,
    surfaceTint = blue,
    surfaceBright = surfaceElevated,
    surfaceDim = background,
    surfaceContainerLowest = background,
    surfaceContainerLow = surface,
    surfaceContainer = surface,
    surfaceContainerHigh = surfaceElevated,
    surfaceContainerHighest = surfaceElevated,
    inverseSurface = textPrimary,
    inverseOnSurface = background,
    outline = outline,
    outlineVariant = surfaceElevated,
    error = error,
    onError = white,
    errorContainer = error,
    onErrorContainer = white,
    scrim = background,
)

/**
 * Differs from the dark mapping in three roles. Primary uses blueDark instead of blue, onTertiary
 * uses textPrimary instead of background, and scrim uses textPrimary instead of background.
 */
private fun DesktopBrandColors.toLightScheme(): ColorScheme = lightColorScheme(
    primary = blueDark,
    onPrimary = white,
    primaryContainer = blueDark,
    onPrimaryContainer = white,
    secondary = blueDark,
    onSecondary = white,
    secondaryContainer = surfaceElevated,
    onSecondaryContainer = textPrimary,
    tertiary = gold,
    onTertiary = textPrimary,
    tertiaryContainer = goldDark,
    onTertiaryContainer = white,
    background = background,
    onBackground = textPrimary,
    surface = background,
    onSurface = textPrimary,
    surfaceVariant = surface,
    onSurfaceVariant = textMuted,
    surfaceTint = blue,
    surfaceBright = surfaceElevated,
    surfaceDim = background,
    surfaceContainerLowest = background,
    surfaceContainerLow = surface,
    surfaceContainer = surface,
    surfaceContainerHigh = surfaceElevated,
    surfaceContainerHighest = surfaceElevated,
    inverseSurface = textPrimary,
    inverseOnSurface = background,
    outline = outline,
    outlineVariant = surfaceElevated,
    error = error,
    onError = white,
    errorContainer = error,
    onErrorContainer = white,
    scrim = textPrimary,
)

/**
 * darkTheme defaults to true, matching the dark default of LocalDesktopBrandColors, so an unset
 * flag and an unprovided local agree.
 */
@Composable
fun AlriNorDesktopTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Both selections read the same flag, which keeps the brand set and the Material scheme from
    // mixing modes.
    val brand = if (darkTheme) DesktopDarkBrandColors else DesktopLightBrandColors
    val material = if (darkTheme) DesktopDarkMaterialColors else DesktopLightMaterialColors
    // LocalDesktopBrandColors is a static composition local, so changing the provided value
    // recomposes the whole content subtree rather than only its readers.
    androidx.compose.runtime.CompositionLocalProvider(LocalDesktopBrandColors provides brand) {
        // MaterialTheme sits inside the provider, so content sees both the brand local and the
        // Material scheme.
        MaterialTheme(
            colorScheme = material,
            content = content,
        )
    }
}

/**
 * Shared `OutlinedTextField` colors, centralised so every text field
 * gets the same surface treatment.
 */
@Composable
fun brandTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Brand.textPrimary,
    unfocusedTextColor = Brand.textPrimary,
    disabledTextColor = Brand.textFaint,
    focusedContainerColor = Brand.surfaceSunken,
    unfocusedContainerColor = Brand.surfaceSunken,
    disabledContainerColor = Brand.surfaceSunken,
    errorContainerColor = Brand.surfaceSunken,
    errorTextColor = Brand.textPrimary,
    errorCursorColor = Brand.blue,
    cursorColor = Brand.blue,
    focusedBorderColor = Brand.blue,
    unfocusedBorderColor = Brand.outline,
    disabledBorderColor = Brand.outline,
    errorBorderColor = Brand.error,
    focusedLabelColor = Brand.blue,
    unfocusedLabelColor = Brand.textMuted,
    disabledLabelColor = Brand.textFaint,
    errorLabelColor = Brand.error,
    focusedPlaceholderColor = Brand.textFaint,
    unfocusedPlaceholderColor = Brand.textFaint,
    focusedLeadingIconColor = Brand.textMuted,
    unfocusedLeadingIconColor = Brand.textFaint,
    focusedTrailingIconColor = Brand.textMuted,
    unfocusedTrailingIconColor = Brand.textMuted,
)
