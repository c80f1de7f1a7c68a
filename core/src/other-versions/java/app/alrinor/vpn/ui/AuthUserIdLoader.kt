package app.alrinor.vpn.ui

/**
 * Ensures the user is authenticated and returns the user id. Used by
 * [MainViewModel.refreshRound].
 */
suspend fun MainViewModel.loadAuthUserId(): String =
    dependencies.authRepository.ensureAuthenticated()
