package app.alrinor.vpn.ui

/**
 * Best-effort terminal cleanup: both tunnel engines are stopped, ignoring
 * failures, before the server account is deleted.
 */
internal suspend fun MainViewModel.deleteAccountResult() {
    // The first stop's failure is ignored so the second stop always runs.
    runCatching { dependencies.awgTunnelController.stop() }
    runCatching { dependencies.xrayTunnelController.stop() }
    // Runs after both stops; unlike them, a failure here reaches the caller.
    dependencies.authRepository.deleteAccount()
}
