/*
 * Reports the device through the auth repository; exceptions are not caught here and reach the
 * caller.
 */
package app.alrinor.vpn.ui

private class ReportDeviceCall(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke() {
        viewModel.dependencies.authRepository.reportDevice()
    }
}
