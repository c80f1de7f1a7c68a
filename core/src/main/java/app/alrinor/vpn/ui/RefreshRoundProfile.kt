/*
 * Refreshes the user profile, returning exceptions as a failed Result; a success may still hold
 * null.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.auth.UserProfile

internal suspend fun MainViewModel.refreshRoundProfile(): Result<UserProfile?> {
    return runCatching { dependencies.authRepository.refreshProfile() }
}
