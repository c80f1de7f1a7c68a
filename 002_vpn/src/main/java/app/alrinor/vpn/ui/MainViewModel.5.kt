package app.alrinor.vpn.ui

import app.alrinor.vpn.logging.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    private val dependencies: MainDependencies,
    private val dispatchers: MainDispatchers,
    private val scope: CoroutineScope
) {

    private val _state = MutableStateFlow(UiState())

    fun syncEntitlement() {
        entitlementSyncSkipReason()?.let { reason ->
            AppLog.i(TAG, "sync: tier re-read skipped ($reason)")
            return
        }
        scope.launch {
            val profile = runCatching { withContext(dispatchers.io) { dependencies.authRepository.profile() } }.getOrNull()
            val quota = runCatching { withContext(dispatchers.io) { dependencies.deviceRepository.quota() } }.getOrNull()
            // When both calls fail, the state is left as is rather than downgraded.
            if (profile == null && quota == null) {
                return@launch
            }
            // Either source can grant premium. A failed call counts as not premium, so one failure
            // cannot revoke premium the other reports.
            val backendIsPremium = profile?.isPremium == true || quota?.tier == 1
            if (backendIsPremium != _state.value.isPremium) {
                AppLog.i(TAG, "sync: tier changed, premium=$backendIsPremium")
            }
            // Login and email change only when the profile call succeeded.
            _state.update {
                it.copy(
                    isPremium = backendIsPremium,
                    isLoggedIn = if (profile != null) dependencies.authRepository.isLoggedIn() else it.isLoggedIn,
                    email = if (profile != null) profile.email else it.email
                )
            }
            loadSubscription(backendIsPremium)
        }
    }

    private companion object {
        private const val TAG = "AlriNorConnect"
    }

    /**
     * Sync is skipped only for a premium user whose loaded subscription has no expiry or one still
     * in the future. Non-premium, no subscription or an expired one all return null and re-read
     * the tier.
     */
    private fun entitlementSyncSkipReason(): String? {
        val state = _state.value
        if (!state.isPremium) {
            return null
        }
        val subscription = state.subscription
        if (subscription == null) {
            return null
        }
        val expiresAt = subscription.expiresAt ?: return "premium with no expiry"
        val secondsLeft = expiresAt.secondsUntil()
        return if (secondsLeft > 0) {
            "premium until $expiresAt"
        } else {
            null
        }
    }

    private suspend fun loadSubscription(isPremium: Boolean) {
        // A lapsed tier drops any stale subscription.
        if (!isPremium) {
            if (_state.value.subscription != null) {
                _state.update { it.copy(subscription = null) }
            }
            return
        }
        val details = runCatching { withContext(dispatchers.io) { dependencies.billingRepository.subscription() } }.getOrNull()
        // A failed billing fetch keeps the previous subscription.
        if (details == null) {
            return
        }
        _state.update {
            it.copy(
                subscription = SubscriptionUiState(
                    planName = details.planName,
                    maxDevices = details.maxDevices,
                    expiresAt = details.expiresAt,
                    daysRemaining = details.daysRemaining
                )
            )
        }
    }
}
