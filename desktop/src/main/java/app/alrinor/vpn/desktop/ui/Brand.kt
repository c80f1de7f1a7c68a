/*
 * Exposes the desktop brand palette as composable getters on a single object, each resolving its
 * value from the LocalDesktopBrandColors composition local at the moment it is read. Because
 * nothing is stored here, a subtree wrapped in a different provider sees different colors, and a
 * theme switch reaches every reader on recomposition. Two tokens, BlueText and TextStrong, are
 * derived by branching on the provider's isDark flag rather than read as fields. A second set of
 * lowercase properties forwards to the capitalized getters, so both spellings always yield the
 * same value.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * Brand color tokens: five primaries (white / blue / blue-light /
 * blue-dark / blue-darkest), a cloud white, surfaces, text tones,
 * state colors and reusable gradients.
 *
 * Values are read from [LocalDesktopBrandColors], so light and dark
 * themes resolve from a single theme-scoped provider.
 */
object Brand {
    /**
     * Every getter is marked ReadOnlyComposable: it only reads a composition local and emits no
     * group, so it must be called from composable code and is cheap to call repeatedly, but it
     * cannot be read from a plain function or a non-composable lambda.
     */
    val White: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.white
    val Blue: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.blue
    val BlueLight: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.blueLight
    /**
     * BlueDark also serves as the light-mode text blue through BlueText, so changing it in the
     * provider changes light-mode blue text as well.
     */
    val BlueDark: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.blueDark

    /** Text-color blue. In Light Mode == [BlueDark]; in Dark Mode ==
     *  [Blue]. */
    val BlueText: Color @Composable @ReadOnlyComposable get() =
        LocalDesktopBrandColors.current.let { if (it.isDark) it.blue else it.blueDark }

    val BlueDarkest: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.blueDarkest
    val Cloud: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.cloud
    val Background: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.background
    val Surface: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.surface
    val SurfaceElevated: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.surfaceElevated
    val SurfaceSunken: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.surfaceSunken
    val Outline: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.outline
    val TextPrimary: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.textPrimary
    val TextMuted: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.textMuted
    /**
     * TextPrimary is also the light-mode branch of TextStrong; in dark mode TextStrong ignores it
     * and uses white instead.
     */
    val TextFaint: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.textFaint

    /** Emphasis text. Resolves to [White] in Dark Mode and to
     *  [TextPrimary] in Light Mode. */
    val TextStrong: Color @Composable @ReadOnlyComposable get() =
        LocalDesktopBrandColors.current.let { if (it.isDark) it.white else it.textPrimary }

    val Glow: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.glow
    /**
     * GlowAlpha is a Float, not a Color, and is read from the provider separately from Glow rather
     * than being folded into Glow's alpha here.
     */
    val GlowAlpha: Float @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.glowAlpha
    val Success: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.success
    val Error: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.error

    /**
     * Only GoldText among the gold tokens has a lowercase alias below; Gold and GoldDark are
     * reachable only by their capitalized names.
     */
    val Gold: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.gold
    val GoldDark: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.goldDark
    val GoldText: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.goldText
    val CardOutline: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.cardOutline
    val Scrim: Color @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.scrim

    // ---- Reusable gradients ----
    val ConnectGradient: List<Color> @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.connectGradient
    /**
     * Gradients are returned as the provider's List<Color> directly, with no copy made here, so
     * callers get exactly as many color stops as the provider supplies.
     */
    val WordmarkGradient: List<Color> @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.wordmarkGradient
    val AuthHeaderGradient: List<Color> @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.authHeaderGradient

    /// True when the currently active theme is the Dark variant.
    val IsDark: Boolean @Composable @ReadOnlyComposable get() = LocalDesktopBrandColors.current.isDark

    // Lowercase names, as the screens read them; the JVM names keep them apart from the getters above.
    val background: Color @Composable @ReadOnlyComposable @JvmName("backgroundLc") get() = Background
    /**
     * Each alias calls its capitalized getter rather than the composition local, so the dark/light
     * branches in BlueText and TextStrong exist in one place; blueText in dark mode, for example,
     * yields blue through BlueText.
     */
    val blue: Color @Composable @ReadOnlyComposable @JvmName("blueLc") get() = Blue
    val blueText: Color @Composable @ReadOnlyComposable @JvmName("blueTextLc") get() = BlueText
    val cardOutline: Color @Composable @ReadOnlyComposable @JvmName("cardOutlineLc") get() = CardOutline
    val error: Color @Composable @ReadOnlyComposable @JvmName("errorLc") get() = Error
    val goldText: Color @Composable @ReadOnlyComposable @JvmName("goldTextLc") get() = GoldText
    val isDark: Boolean @Composable @ReadOnlyComposable @JvmName("isDarkLc") get() = IsDark
    val outline: Color @Composable @ReadOnlyComposable @JvmName("outlineLc") get() = Outline
    val success: Color @Composable @ReadOnlyComposable @JvmName("successLc") get() = Success
    val surface: Color @Composable @ReadOnlyComposable @JvmName("surfaceLc") get() = Surface
    val surfaceElevated: Color @Composable @ReadOnlyComposable @JvmName("surfaceElevatedLc") get() = SurfaceElevated
    val surfaceSunken: Color @Composable @ReadOnlyComposable @JvmName("surfaceSunkenLc") get() = SurfaceSunken
    val textFaint: Color @Composable @ReadOnlyComposable @JvmName("textFaintLc") get() = TextFaint
    val textMuted: Color @Composable @ReadOnlyComposable @JvmName("textMutedLc") get() = TextMuted
    val textPrimary: Color @Composable @ReadOnlyComposable @JvmName("textPrimaryLc") get() = TextPrimary
    /**
     * textStrong resolves through TextStrong: with isDark true it gives white, with isDark false
     * it gives textPrimary.
     */
    val textStrong: Color @Composable @ReadOnlyComposable @JvmName("textStrongLc") get() = TextStrong
}
