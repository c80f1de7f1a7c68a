package app.alrinor.vpn.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowState

import java.awt.Desktop

/** Brings the main window forward and focuses it. */
fun raiseWindow(windowState: WindowState, raiseRequests: MutableState<Int>, frame: MutableState<ComposeWindow?>) {
    // Nothing to do until a raise has actually been requested.
    if (raiseRequests.value == 0) return

    // This runs even if no frame has been captured yet.
    windowState.isMinimized = false
    // No frame yet (see syncFrameWindow), so stop after un-minimizing.
    val window = frame.value ?: return
    // Failures from Desktop or AWT are swallowed, which makes the raise best effort.
    runCatching {
        if (DesktopPlatform.isMacOs()) {
            // 1. Ask macOS to make this the foreground app, where supported.
            val desktop = Desktop.getDesktop()
            if (desktop.isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)) desktop.requestForeground(true)
            // 2. Make the AWT window visible and key.
            window.isVisible = true
            window.toFront()
            window.requestFocus()
        } else {
            // Windows/Linux: briefly pin the window on top to bring it forward.
            window.isAlwaysOnTop = true
            window.toFront()
            window.requestFocus()
            // Reset right away so the window does not stay above other apps.
            window.isAlwaysOnTop = false
        }
    }
}
