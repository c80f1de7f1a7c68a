package app.alrinor.vpn.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Starts the collectors that watch the stored preferences and runs a refresh that sets the
// loading state and clears the update flag when the round ends.
class MainViewModel(
    private val dependencies: MainDependencies,
    private val timeSource: () -> Long = { System.currentTimeMillis() },
) {
    // SupervisorJob keeps one failing collector or refresh round from cancelling the other
    // coroutines in this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Set and checked on the calling thread before the round is launched, so a second call made
    // while a round runs returns at once.
    private var refreshInFlight = false
    // Null until the first automatic refresh, so that one is never throttled. Manual refreshes do
    // not touch it.
    private var lastAutoRefreshAt: Long? = null

    // These mirror stored values and stay at 0 until their collectors first emit.
    private var referralBannerDismissedAt = 0L
    private var referralBannerDismissCount = 0
    private var vpnDisclosureAcceptedAt = 0L

    private val _state = MutableStateFlow(UiState())

    private fun observePreferences() {
        scope.launch {
            dependencies.preferences.routingMode.collect { mode ->
                _state.update {
                    // Any mode other than ROUTER shows the MAIN panel.
                    it.copy(
                        routingMode = mode,
                        activePanel = if (mode == RoutingMode.ROUTER) ActivePanel.ROUTER else
                            ActivePanel.MAIN,
                    )
                }
            }
        }
        scope.launch {
            dependencies.preferences.splitMode.collect { mode ->
                _state.update { it.copy(splitMode = mode) }
            }
        }
        scope.launch {
            dependencies.preferences.splitPackages.collect { packages ->
                _state.update { it.copy(splitPackages = packages) }
            }
        }
        scope.launch {
            dependencies.preferences.referralBannerDismissedAt.collect { at ->
                referralBannerDismissedAt = at
            }
        }
        scope.launch {
            dependencies.preferences.referralBannerDismissCount.collect { count ->
                referralBannerDismissCount = count
            }
        }
        scope.launch {
            dependencies.preferences.vpnDisclosureAcceptedAt.collect { at ->
                vpnDisclosureAcceptedAt = at
            }
        }
        scope.launch {
            dependencies.preferences.selectedServerId.collect { id ->
                _state.update { it.copy(selectedServerId = id) }
            }
        }
    }

    fun refresh(auto: Boolean = false) {
        val now = timeSource()
        // A call rejected here records no time, so it does not restart the throttle window.
        if (refreshInFlight) return
        if (auto) {
            // Automatic refreshes are skipped within 15 seconds of the previous one.
            lastAutoRefreshAt?.let { last ->
                if (now - last < 15_000L) return
            }
            lastAutoRefreshAt = now
        }
        refreshInFlight = true
        checkForUpdate()
        scope.launch {
            _state.update {
                it.copy(
                    loading = true,
                    connectStatus = StatusKey.LOADING,
                    error = null,
                    update = true,
                )
            }
            try {
                refreshRound()
            } finally {
                // Runs even when refreshRound throws, so a failed round does not block later
                // refreshes.
                refreshInFlight = false
                _state.update { it.copy(update = false) }
            }
        }
    }
}
