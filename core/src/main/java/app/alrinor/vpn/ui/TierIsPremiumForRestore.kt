package app.alrinor.vpn.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * «Пользователь уже на Premium?» Профиль и квота запрашиваются параллельно. Сначала
 * смотрится профиль; если он не Premium (или его нет), решает тариф из квоты.
 *
 * `null` обоих — `false`.
 */
internal suspend fun MainViewModel.tierIsPremiumForRestore(): Boolean = coroutineScope {
    val profileJob = async(dispatchers.io) { loadProfile() }
    val quotaJob = async(dispatchers.io) { loadQuota() }
    // Both loads are already running; the quota is read only when the profile is not Premium.
    profileJob.await()?.isPremium == true ||
        quotaJob.await()?.tier == 1
}
