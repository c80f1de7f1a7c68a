/*
 * Reports this device on the IO dispatcher; unlike the sibling refresh calls, exceptions reach the
 * caller.
 */
package app.alrinor.vpn.ui

import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.refreshRoundDeviceReport() {
    withContext(dispatchers.io) {
        dependencies.authRepository.reportDevice()
    }
}
