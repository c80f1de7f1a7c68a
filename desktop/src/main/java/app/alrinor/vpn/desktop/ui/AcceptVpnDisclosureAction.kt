/*
 * Adapts MainViewModel.acceptVpnDisclosure into a no-argument callback that UI controls can invoke
 * directly.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.MainViewModel

internal class AcceptVpnDisclosureAction(
    private  val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.acceptVpnDisclosure()
    }
}
