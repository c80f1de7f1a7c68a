/*
 * Refreshes the user profile, yielding null instead of propagating any exception.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.auth.UserProfile

suspend fun refreshProfileOrNull(model: MainViewModel): UserProfile? =
    runCatching { model.dependencies.authRepository.refreshProfile() }.getOrNull()
