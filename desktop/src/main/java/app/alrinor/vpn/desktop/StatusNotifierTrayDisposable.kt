/*
 * Serves as a Compose DisposableEffect result that closes the held Linux tray on dispose.
 */
package app.alrinor.vpn.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import app.alrinor.vpn.desktop.tray.LinuxStatusNotifierTray

private class StatusNotifierTrayDisposable(private val trayState: MutableState<LinuxStatusNotifierTray?>) :
    DisposableEffectResult {
    override fun dispose() {
        trayState.value?.close()
        // Cleared so a repeated dispose skips close.
        trayState.value = null
    }
}
