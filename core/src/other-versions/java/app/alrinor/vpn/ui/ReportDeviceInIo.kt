/*
 * Runs the device report on the view model's io dispatcher and suspends the caller until the
 * report finishes.
 */
package app.alrinor.vpn.ui

import kotlinx.coroutines.withContext

private class ReportDeviceInIo(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke() =
        withContext(viewModel.dispatchers.io) {
            ReportDeviceCall(viewModel)()
        }
}
