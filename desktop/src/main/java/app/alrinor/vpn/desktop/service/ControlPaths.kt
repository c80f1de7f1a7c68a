package app.alrinor.vpn.desktop.service

import app.alrinor.vpn.desktop.DesktopPaths

import java.io.File

/**
 * Both paths are getters, so the property and shared dir are reread on every access.
 */
object ControlPaths {
    // The control.json discovery file lives in the shared data dir.
    val appDataDir: File
        get() = DesktopPaths.sharedDataDir
    // The "alrinor.control.file" system property overrides the default location.
    val controlFile: File
        get() = System.getProperty("alrinor.control.file")
            ?.let(::File)
            ?: File(appDataDir, "control.json")
}
