/*
 * Routes main view model events to desktop actions. A tunnel permission request connects the
 * selected server directly, and a URL is opened. An invite's share text is built in the current
 * language and copied to the clipboard.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.runtime.State

import app.alrinor.vpn.ui.MainViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class AppEventCollector(
    private val viewModel: MainViewModel,
    private val langNow: State<Lang>,
) : FlowCollector<MainViewModel.Event> {
    override suspend fun emit(value: MainViewModel.Event) = when (value) {
        MainViewModel.Event.RequestTunnelPermission -> viewModel.connectSelected()
        is MainViewModel.Event.OpenUrl -> openUrl(value.url)
        is MainViewModel.Event.ShareInvite ->
            copyToClipboard(stringsFor(langNow.value).inviteShareText(value.url, value.code, value.discountRub))
        is MainViewModel.Event.SignInRequired -> Unit
        MainViewModel.Event.OpenBackgroundWorkSettings -> Unit
        is MainViewModel.Event.ProblemReported -> Unit
    }
}
