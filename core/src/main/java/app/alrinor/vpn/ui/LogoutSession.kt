package app.alrinor.vpn.ui

/**
 * Ends the session: stops both tunnels, revokes the push token, then logs out.
 *
 * Failures stopping the tunnels are ignored; a logout failure is captured in
 * the returned [Result].
 */
internal suspend fun MainViewModel.logoutSession(): Result<Unit> {
    // Both tunnels, regardless of which one was live when we got here.
    runCatching { dependencies.awgTunnelController.stop() }
    runCatching { dependencies.xrayTunnelController.stop() }
    // Runs after both tunnels are stopped and before logout; its failures are not caught here.
    revokePushToken()
    return runCatching { dependencies.authRepository.logout() }
}
