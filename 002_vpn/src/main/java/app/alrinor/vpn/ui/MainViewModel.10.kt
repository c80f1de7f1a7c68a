package app.alrinor.vpn.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MainViewModel {
    private lateinit var dependencies: MainDependencies
    private lateinit var dispatchers: MainDispatchers
    private lateinit var scope: CoroutineScope
    private var timerJob: Job? = null

    internal lateinit var _state: MutableStateFlow<UiState>
    private lateinit var state: StateFlow<UiState>

    private companion object

    /**
     * Deletes the account, then clears the stored session and refreshes the state.
     */
    fun deleteAccount() {
        scope.launch {
            _state.update { it.copy(busy = true, status = StatusKey.DELETING_ACCOUNT, statusDetail = null, error = null) }
            runCatching {
                // The timer is cancelled before the server call, so it stays stopped even when the
                // deletion fails.
                timerJob?.cancel()
                // The session is cleared only after the server deletion succeeds; on failure it
                // stays stored and only the error is shown.
                withContext(dispatchers.io) { deleteAccountOnServer() }
                dependencies.secureStore.clearSession()
            }.onSuccess {
                disarmSessionExpiry()
                _state.update {
                    it.copy(
                        busy = false,
                        backendVpnCredentialSeen = false,
                        backendAccessActive = false,
                        backendAccessBlocked = false,
                        activationLink = null,
                        trafficActive = false,
                        configText = null,
                        daysRemaining = null
                    )
                }
                refresh()
            }.onFailure { error ->
                _state.update { it.copy(busy = false, error = error.toErrorKey()) }
            }
        }
    }

    fun loadPremiumPlans() {
        scope.launch {
            _state.update { it.copy(plansLoading = true, plansError = null) }
            runCatching {
                withContext(dispatchers.io) { fetchPremiumPlans() }
            }.onSuccess { plans ->
                _state.update { state ->
                    val preferred = state.selectedPlanId?.takeIf { selectedId -> plans.any { it.id == selectedId } }
                    // Keeps the current selection if the new list still contains it, else the
                    // first plan flagged best, else the first plan; an empty list leaves no
                    // selection.
                    val fallback = plans.firstOrNull { it.isBest } ?: plans.firstOrNull()
                    state.copy(
                        plans = plans,
                        plansLoading = false,
                        selectedPlanId = preferred ?: fallback?.id
                    )
                }
                // Claim the referral, then load the checkout quote and the referral summary.
                runCatching {
                    // Sequential because the quote request takes the referral acknowledgement. Any
                    // failure here is swallowed: plans stay shown, plansError stays null and
                    // earlier quotes are kept.
                    val refAck = withContext(dispatchers.io) { claimReferral() }
                    val quotes = withContext(dispatchers.io) { fetchCheckoutQuote(refAck) }
                    val stats = withContext(dispatchers.io) { fetchReferralSummary() }
                    quotes to stats
                }.onSuccess { (quotes, stats) ->
                    _state.update {
                        // associateBy keeps the last quote when two share a planId.
                        it.copy(
                            checkoutQuotes = quotes.plans.associateBy { p -> p.planId },
                            pendingCreditRub = stats.pendingCreditRub
                        )
                    }
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        plansLoading = false,
                        plansError = error.toErrorKey()
                    )
                }
            }
        }
    }

}
