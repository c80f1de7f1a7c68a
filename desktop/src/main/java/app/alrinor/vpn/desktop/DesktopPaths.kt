/*
 * Resolves the client's per-user and machine-wide data directories for the detected OS, computing
 * each once on first access. Environment variables are preferred, with fixed per-OS fallbacks.
 */
package app.alrinor.vpn.desktop

import java.io.File

/**
 * Per-OS fixed locations for the desktop client.
 */
object DesktopPaths {
    private const val APP_DIR_NAME = "AlriNorVPN"

    /** Per-user application-data root. */
    val appDataDir: File by lazy {
        when (DesktopPlatform.current) {
            // When APPDATA is unset or blank, the folder goes under the home directory instead.
            DesktopPlatform.Os.WINDOWS ->
                File(env("APPDATA") ?: home(), APP_DIR_NAME)
            DesktopPlatform.Os.MACOS ->
                File(home(), "Library/Application Support/$APP_DIR_NAME")
            // Follows XDG_DATA_HOME, falling back to ~/.local/share.
            DesktopPlatform.Os.LINUX ->
                File(env("XDG_DATA_HOME") ?: File(home(), ".local/share").path, APP_DIR_NAME)
        }
    }

    /**
     * OS-wide shared application-data directory, not tied to a single user.
     */
    val sharedDataDir: File by lazy {
        when (DesktopPlatform.current) {
            DesktopPlatform.Os.WINDOWS ->
                File(env("ProgramData") ?: """C:\ProgramData""", APP_DIR_NAME)
            DesktopPlatform.Os.MACOS ->
                File("/Library/Application Support", APP_DIR_NAME)
            DesktopPlatform.Os.LINUX ->
                File("/var/lib", APP_DIR_NAME)
        }
    }

    /**
     * A blank value counts as unset, so callers fall through to their defaults.
     */
    private fun env(name: String): String? = System.getenv(name)?.takeIf { it.isNotBlank() }

    /**
     * Tries user.home, then the temp directory, then the working directory.
     */
    private fun home(): String =
        System.getProperty("user.home")?.takeIf { it.isNotBlank() }
            ?: System.getProperty("java.io.tmpdir")
            ?: "."
}
