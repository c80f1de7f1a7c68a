/*
 * Clears the single-instance activation callback when the Compose effect is disposed.
 */
package app.alrinor.vpn.desktop

import androidx.compose.runtime.DisposableEffectResult

private class SingleInstanceDisposable : DisposableEffectResult {
    override fun dispose() {
        SingleInstance.onActivate(null)
    }
}
