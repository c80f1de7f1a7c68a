/*
 * Removes an app-reopened listener from the AWT Desktop when the Compose effect that registered it
 * is disposed.
 */
package app.alrinor.vpn.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import java.awt.Desktop
import java.awt.desktop.AppReopenedListener

private class AppReopenedDisposable(
    private val scope: DisposableEffectScope,
    private val desktop: Desktop,
    private val listener: AppReopenedListener
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception from removal is caught and dropped, so dispose never throws.
        runCatching { desktop.removeAppEventListener(listener) }
    }
}
