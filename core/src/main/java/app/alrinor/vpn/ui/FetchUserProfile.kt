/*
 * Asks the auth repository to refresh the user profile, which may be null.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.auth.UserProfile

internal suspend fun MainViewModel.fetchUserProfile(): UserProfile? = dependencies.authRepository.refreshProfile()
