/*
 * Holds compile-time constants for the version name, the version code and the
 * AUTH_TELEGRAM_ENABLED flag.
 */
package app.alrinor.vpn.desktop

object DesktopBuildConfig {
    const val VERSION_NAME = "1.7.24"
    const val VERSION_CODE = 93

    const val AUTH_TELEGRAM_ENABLED: Boolean = true
}
