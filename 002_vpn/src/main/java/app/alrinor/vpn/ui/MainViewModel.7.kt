package app.alrinor.vpn.ui

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.split.SplitTunnelMode
import app.alrinor.vpn.tunnel.RoutingMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(
    private val dependencies: MainDependencies,
    private val dispatchers: MainDispatchers,
    private val scope: CoroutineScope,
) {
    private companion object { const val TAG = "AlriNorConnect" }

    private val _state = MutableStateFlow(UiState())
    private var connectedProtocol: String? = null
    private var connectedServerId: String? = null
    private var egressMonitorJob: Job? = null
    // Debounced live re-establish, so rapid VPN-setting edits (routing/split toggles) coalesce
    // into one apply.
    private var settingsApplyJob: Job? = null

    fun selectServer(serverId: String) {
        _state.update { it.copy(selectedServerId = serverId) }
        scope.launch(dispatchers.io) {
            dependencies.preferences.setSelectedServerId(serverId)
        }
    }

    fun selectRoutingMode(mode: RoutingMode) {
        // Picking the current mode again skips both the preference write and the re-establish.
        if (_state.value.routingMode == mode) return
        _state.update { it.copy(routingMode = mode) }
        scope.launch(dispatchers.io) {
            dependencies.preferences.setRoutingMode(mode)
        }
        applySettingsToLiveSession()
    }

    fun setSplitMode(mode: SplitTunnelMode) {
        if (_state.value.splitMode == mode) return
        _state.update { it.copy(splitMode = mode) }
        scope.launch(dispatchers.io) {
            dependencies.preferences.setSplitMode(mode)
        }
        applySettingsToLiveSession()
    }

    fun toggleSplitPackage(packageName: String) {
        val current = _state.value.splitPackages
        // Toggles membership, adding the package if absent and removing it if present.
        val updated = if (packageName in current) current - packageName else current + packageName
        _state.update { it.copy(splitPackages = updated) }
        scope.launch(dispatchers.io) {
            dependencies.preferences.setSplitPackages(updated)
        }
        // The package list only affects routing while split tunnelling is on.
        if (_state.value.splitMode != SplitTunnelMode.OFF) {
            applySettingsToLiveSession()
        }
    }

    private fun applySettingsToLiveSession() {
        // Any pending apply is cancelled before the connected check, so an edit made after
        // disconnecting still drops an earlier queued re-establish.
        settingsApplyJob?.cancel()
        if (!_state.value.connected) return
        settingsApplyJob = scope.launch {
            // Each edit cancels and restarts this wait, so only an edit followed by 3 seconds of
            // quiet re-establishes.
            delay(3000L)
            val current = _state.value
            // State is read again after the wait because the session may have dropped or a new
            // connect may have started meanwhile.
            if (!current.connected || current.connecting) return@launch
            val sessionId = current.activeSessionId ?: return@launch
            val serverId = connectedServerId ?: return@launch
            AppLog.i(TAG, "settings changed \u2014 re-establishing on $serverId to apply them")
            // The egress monitor is stopped before re-establishing.
            egressMonitorJob?.cancel()
            // Falls back to "awg" when no protocol was recorded for this connection.
            reestablish(sessionId, serverId, connectedProtocol ?: "awg", StatusKey.CONNECTING)
        }
    }

    fun loadInstalledApps() {
        scope.launch {
            _state.update { it.copy(appsLoading = true) }
            // Any failure while listing apps leaves the picker empty.
            val apps = runCatching {
                withContext(dispatchers.io) {
                    dependencies.appScanner.installedApps()
                }
            }.getOrDefault(emptyList())
            _state.update { it.copy(installedApps = apps, appsLoading = false) }
        }
    }
}
