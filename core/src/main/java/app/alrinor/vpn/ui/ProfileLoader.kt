package app.alrinor.vpn.ui

import app.alrinor.vpn.auth.UserProfile

/**
 * Refreshes and returns the user profile. Used by
 * [MainViewModel.syncEntitlement].
 */
suspend fun MainViewModel.loadProfile(): UserProfile? =
    dependencies.authRepository.refreshProfile()
