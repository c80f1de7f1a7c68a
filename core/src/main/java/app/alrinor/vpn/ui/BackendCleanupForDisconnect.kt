package app.alrinor.vpn.ui

/**
 * Asks the backend to end the session. Any failure is captured in the
 * returned [Result] instead of being thrown.
 */
internal suspend fun MainViewModel.backendCleanupForDisconnect(sessionId: String): Result<Boolean> {
    return runCatching {
        // Its Boolean becomes the success value; exceptions become a failed Result.
        dependencies.vpnRepository.disconnect(sessionId)
    }
}
