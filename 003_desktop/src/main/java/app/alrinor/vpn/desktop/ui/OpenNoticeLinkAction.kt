package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.MainViewModel

private class OpenNoticeLinkAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    /**
     * No link is passed in, and this action only triggers openNoticeLink.
     */
    override fun invoke() {
        viewModel.openNoticeLink()
    }
}
