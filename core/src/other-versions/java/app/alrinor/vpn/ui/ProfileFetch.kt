/*
 * Refreshes the user profile through the auth repository and captures any thrown exception as a
 * failed Result.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.auth.UserProfile

private class ProfileFetch(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): Result<UserProfile> =
        runCatching { viewModel.dependencies.authRepository.refreshProfile() }
}
