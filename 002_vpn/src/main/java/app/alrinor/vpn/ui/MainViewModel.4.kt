package app.alrinor.vpn.ui

import app.alrinor.vpn.auth.AccountSessionExpiredException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(
    private val dependencies: MainDependencies,
    private val dispatchers: MainDispatchers,
    private val scope: CoroutineScope,
) {
    private var storedServerId: String? = null
    private var adUserId: String? = null
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // Loads the user, profile, servers, quota and active session in parallel
    // and then publishes the result to the UI state.
    private suspend fun refreshRound() = coroutineScope {
        // A failed user id ends the round before any other fetch starts.
        val userId = runCatching { withContext(dispatchers.io) { dependencies.authRepository.fetchUserId() } }
            .getOrElse { error ->
                val expired = error is AccountSessionExpiredException || dependencies.authRepository.accountSessionExpired()
                _state.update {
                    it.copy(
                        loading = false,
                        status = if (expired) StatusKey.REFRESH_FAILED else networkStatusKey(),
                        protocolLabel = null,
                        errorKey = if (expired) ErrorKey.SESSION_EXPIRED else networkErrorKey(error),
                        isPremium = if (expired) false else it.isPremium,
                        isLoggedIn = if (expired) false else it.isLoggedIn,
                        signInRequired = if (expired) true else it.signInRequired,
                        email = if (expired) null else it.email,
                    )
                }
                return@coroutineScope
            }
        adUserId = userId
        if (_state.value.signInRequired) {
            _state.update { it.copy(signInRequired = false) }
        }
        registerPushToken()
        // Launched on the outer scope so refreshRound does not wait for the watcher;
        // coroutineScope waits for its own children.
        scope.launch { watchAccountSession() }

        val profileDeferred = async(dispatchers.io) { runCatching { dependencies.authRepository.fetchProfile() } }
        val serversDeferred = async(dispatchers.io) { runCatching { dependencies.vpnRepository.listServers() } }
        val quotaDeferred = async(dispatchers.io) { runCatching { dependencies.vpnRepository.quota() } }
        val activeDeferred = async(dispatchers.io) { runCatching { dependencies.vpnRepository.activeSession() } }

        // Without servers the round publishes only an error, so the other fetches are cancelled
        // and their results are never read.
        val servers = serversDeferred.await()
            .getOrElse { error ->
                profileDeferred.cancel()
                quotaDeferred.cancel()
                activeDeferred.cancel()
                val expired = dependencies.authRepository.accountSessionExpired()
                _state.update {
                    it.copy(
                        loading = false,
                        status = if (expired) StatusKey.REFRESH_FAILED else networkStatusKey(),
                        protocolLabel = null,
                        errorKey = if (expired) ErrorKey.SESSION_EXPIRED else networkErrorKey(error),
                        isPremium = if (expired) false else it.isPremium,
                        isLoggedIn = if (expired) false else it.isLoggedIn,
                        signInRequired = if (expired) true else it.signInRequired,
                        email = if (expired) null else it.email,
                    )
                }
                return@coroutineScope
            }
        _state.update { current ->
            val withAuto = withAutoOption(servers)
            // Keeps the current choice, else the stored one, only while it is still listed;
            // otherwise falls back to "auto".
            val stickySelectedId = (current.selectedServerId ?: storedServerId)
                ?.takeIf { id -> withAuto.any { it.id == id } }
                ?: "auto"
            current.copy(
                loading = false,
                status = StatusKey.READY,
                protocolLabel = null,
                servers = withAuto,
                selectedServerId = stickySelectedId,
            )
        }

        val profile = profileDeferred.await().getOrNull()
        val quota = quotaDeferred.await().getOrNull()
        val activeResult = activeDeferred.await()
        val activeFetchOk = activeResult.isSuccess
        val state = activeResult.getOrNull()
        val active = state?.session
        while (true) {
            val previous = _state.value
            val next = previous.copy(
                isPremium = if (profile == null && quota == null) previous.isPremium else profile?.isPremium == true || quota?.tier == 1,
                isLoggedIn = if (profile != null) dependencies.authRepository.isLoggedIn() else previous.isLoggedIn,
                email = if (profile != null) profile.email else previous.email,
                connected = if (activeFetchOk) active != null else previous.connected,
                activeSessionId = if (activeFetchOk) active?.sessionId else previous.activeSessionId,
                secondsRemaining = if (activeFetchOk) active?.secondsRemaining ?: quota?.activeSession?.secondsRemaining else previous.secondsRemaining,
                status = when {
                    // A failed active-session fetch leaves connection fields and status unchanged
                    // instead of reporting a disconnect.
                    !activeFetchOk -> previous.status
                    active != null -> StatusKey.CONNECTED
                    else -> StatusKey.READY
                },
                protocolLabel = if (activeFetchOk && active != null) {
                    storedProtocolLabel(dependencies.secureStore.readSessionProtocol()).uppercase()
                } else {
                    null
                },
                deviceUsage = state.toDeviceUsage() ?: previous.deviceUsage,
            )
            // Retries until no other writer changed the state between the read and the write, so
            // concurrent updates are not overwritten; each retry rebuilds next from the fresh
            // value.
            if (_state.compareAndSet(previous, next)) break
        }
        // Read after the commit so the subscription load sees the premium flag just published.
        loadSubscription(premium = _state.value.isPremium)
        if (activeFetchOk && active != null) settleSession(active.sessionId, serverId = active.serverId)
    }

    private companion object
}
