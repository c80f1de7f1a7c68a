/*
 * Handles Telegram login events. An open-bot event passes both of its URLs to openTelegram, and a
 * completed login refreshes the main view model.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.MainViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class TelegramLoginEventCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<DesktopTelegramLoginViewModel.Event> {
    override suspend fun emit(value: DesktopTelegramLoginViewModel.Event) = when (value) {
        is DesktopTelegramLoginViewModel.Event.OpenBot -> {
            openTelegram(value.url, value.appUrl)
        }
        DesktopTelegramLoginViewModel.Event.LoggedIn -> viewModel.refresh()
    }
}
