/*
 * Saves the constructor-given now, not the time of invocation, as the VPN disclosure acceptance
 * time.
 */
package app.alrinor.vpn.ui

internal class MainViewModelAcceptVpnDisclosure(
    private val viewModel: MainViewModel,
    private val now: Long,
) {
    suspend operator fun invoke() {
        viewModel.dependencies.preferences.setVpnDisclosureAcceptedAt(now)
    }
}
