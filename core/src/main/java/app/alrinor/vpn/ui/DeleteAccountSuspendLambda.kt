/*
 * Shuts down both tunnels, then requests account deletion through the auth repository.
 */
package app.alrinor.vpn.ui

import kotlinx.coroutines.CoroutineScope

private class DeleteAccountSuspendLambda(private val viewModel: MainViewModel) {
  suspend fun CoroutineScope.invokeSuspend() {
        // Best-effort stop of both tunnels before the request.
        runCatching { viewModel.dependencies.awgTunnelController.stop() }
        runCatching { viewModel.dependencies.xrayTunnelController.stop() }
        // This runs even when a stop throws, but a failure from deleteAccount itself still reaches
        // the caller.
        viewModel.dependencies.authRepository.deleteAccount()
    }

}
