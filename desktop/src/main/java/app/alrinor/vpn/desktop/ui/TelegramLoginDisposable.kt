/*
 * A Compose effect cleanup that calls cancel on the Telegram login view model when it is disposed.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

internal class TelegramLoginDisposable(
    private val telegramViewModel: DesktopTelegramLoginViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        telegramViewModel.cancel()
    }
}
