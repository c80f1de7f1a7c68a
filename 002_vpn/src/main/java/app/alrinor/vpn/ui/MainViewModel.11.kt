package app.alrinor.vpn.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    private val dependencies: MainDependencies,
    private val dispatchers: MainDispatchers,
) {
    private companion object

    private val _state = MutableStateFlow(UiState(isLoading = true))
    /**
     * SupervisorJob keeps one failed launch from cancelling the other referral jobs sharing this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.main)
    private var referralBannerDismissedAt: Long = 0L
    private var referralBannerDismissCount: Int = 0

    fun loadReferral() {
        scope.launch {
            _state.update {
                val current = it.referral ?: ReferralUiState()
                it.copy(referral = current.copy(isLoading = true, error = null))
            }
            runCatching {
                withContext(dispatchers.io) {
                    dependencies.fetchReferralSummary()
                }
            }.onSuccess { summary ->
                // A failed claim lookup still shows the summary, just without a claimed code.
                val claimedCode = runCatching {
                    withContext(dispatchers.io) {
                        dependencies.claimReferral()
                    }
                }.getOrNull()
                _state.update { it.copy(referral = summary.toUiState().copy(claimedCode = claimedCode)) }
            }.onFailure { error ->
                _state.update {
                    val current = it.referral ?: ReferralUiState()
                    it.copy(referral = current.copy(isLoading = false, error = error.toErrorKey()))
                }
            }
        }
    }

    fun issueReferralCode() {
        scope.launch {
            _state.update {
                val current = it.referral ?: ReferralUiState()
                it.copy(referral = current.copy(isIssuing = true, error = null))
            }
            runCatching {
                withContext(dispatchers.io) {
                    dependencies.issueReferral()
                }
            }.onSuccess { summary ->
                _state.update { it.copy(referral = summary.toUiState()) }
            }.onFailure { error ->
                _state.update {
                    val current = it.referral ?: ReferralUiState()
                    it.copy(referral = current.copy(isIssuing = false, error = error.toErrorKey()))
                }
            }
        }
    }

    fun claimReferralCode(code: String) {
        // For example, " ab12 " becomes "AB12", so the state and the stored preference hold the
        // same form.
        val normalized = code.trim().uppercase()
        // The state updates immediately, and persistence follows on the IO dispatcher.
        _state.update {
            val current = it.referral ?: ReferralUiState()
            it.copy(referral = current.copy(claimedCode = normalized))
        }
        scope.launch(dispatchers.io) {
            dependencies.preferences.setClaimedReferralCode(normalized)
        }
    }

    fun dismissReferralBanner() {
        val now = System.currentTimeMillis()
        // The time and count are captured before launching, so the stored values match the
        // in-memory ones.
        val count = referralBannerDismissCount + 1
        referralBannerDismissedAt = now
        referralBannerDismissCount = count
        _state.update { it.copy(referralBannerVisible = false) }
        scope.launch(dispatchers.io) {
            dependencies.preferences.setReferralBannerDismissed(now, count)
        }
    }

}
