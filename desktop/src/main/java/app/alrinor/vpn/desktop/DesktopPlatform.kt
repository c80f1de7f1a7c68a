package app.alrinor.vpn.desktop

import app.alrinor.vpn.api.dto.AppPlatform
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import java.awt.Window
import javax.swing.RootPaneContainer

/**
 * Answers which desktop OS the app is running on, and which platform values,
 * architecture and commands follow from that.
 */
object DesktopPlatform {
    enum class Os {
        WINDOWS,
        MACOS,
        LINUX,
    }

    /**
     * Fixed at class initialisation. Any unrecognised or missing os.name, including an empty one,
     * is treated as LINUX.
     */
    val current: Os = run {
        val name = (System.getProperty("os.name") ?: "").lowercase()
        when {
            name.startsWith("windows") -> Os.WINDOWS
            name.startsWith("mac") || name.contains("darwin") -> Os.MACOS
            else -> Os.LINUX
        }
    }

    /** "arm64" or "x64", folded from `os.arch`. */
    val arch: String = run {
        val raw = (System.getProperty("os.arch") ?: "").lowercase()
        // Every other value, including 32-bit architectures, is reported as x64.
        if (raw == "aarch64" || raw == "arm64") "arm64" else "x64"
    }

    val isWindows: Boolean get() = current == Os.WINDOWS
    val isMacOs: Boolean get() = current == Os.MACOS
    val isLinux: Boolean get() = current == Os.LINUX
    @JvmName("isWindowsOs") fun isWindows(): Boolean = isWindows
    @JvmName("isMacOsOs") fun isMacOs(): Boolean = isMacOs
    @JvmName("isLinuxOs") fun isLinux(): Boolean = isLinux

    /**
     * Exhaustive when, so adding an Os value forces a mapping here and in the siblings below.
     */
    val appPlatform: AppPlatform
        get() = when (current) {
            Os.WINDOWS -> AppPlatform.WINDOWS
            Os.MACOS -> AppPlatform.MACOS
            Os.LINUX -> AppPlatform.LINUX
        }

    /** `update_platform` wire value. */
    val updatePlatform: String
        get() = when (current) {
            Os.WINDOWS -> "windows"
            Os.MACOS -> "macos"
            Os.LINUX -> "linux"
        }

    /** The platform's standard "open this URL in the default browser" argv. */
    fun browserOpenCommand(url: String): List<String> =
        when (current) {
            Os.WINDOWS -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
            Os.MACOS -> listOf("open", url)
            Os.LINUX -> listOf("xdg-open", url)
        }

    /**
     * Matches the window's title bar to the theme: DWM's immersive dark mode on Windows, the
     * window appearance on macOS; Linux leaves it to the window manager. Failures are ignored.
     */
    fun setDarkTitleBar(window: Window, dark: Boolean) {
        runCatching {
            when (current) {
                Os.WINDOWS -> Native.load("dwmapi", Dwmapi::class.java).DwmSetWindowAttribute(
                    Native.getWindowPointer(window), DWMWA_USE_IMMERSIVE_DARK_MODE,
                    IntByReference(if (dark) 1 else 0), 4,
                )
                Os.MACOS -> (window as? RootPaneContainer)?.rootPane?.putClientProperty(
                    "apple.awt.windowAppearance",
                    if (dark) "NSAppearanceNameDarkAqua" else "NSAppearanceNameAqua",
                )
                Os.LINUX -> Unit
            }
        }
    }

    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20

    @Suppress("FunctionName")
    private interface Dwmapi : Library {
        fun DwmSetWindowAttribute(hwnd: Pointer?, attribute: Int, value: IntByReference, size: Int): Int
    }
}
