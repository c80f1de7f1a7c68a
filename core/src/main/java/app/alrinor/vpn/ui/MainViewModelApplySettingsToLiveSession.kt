package app.alrinor.vpn.ui

import app.alrinor.vpn.logging.AppLog
import kotlinx.coroutines.delay

/**
 * Make the live session reflect changed settings. After a short quiet period the
 * session is re-established.
 *
 * When the user also picked a different node ([liveSessionTarget]) the server list is
 * reloaded and that node is used with its preferred protocol. Otherwise it reconnects
 * in place on the connected node with the connected protocol.
 */
internal suspend fun MainViewModel.applySettingsToLiveSession(debounceMillis: Long) {
    delay(debounceMillis)
    while (true) {
        // Cleared before the work, so an edit arriving during the rebuild sets it again and the
        // loop makes another pass.
        settingsApplyPending = false
        // Refresh the server list when a different node was picked.
        if (liveSessionTarget != null) reloadServersBeforeConnect()
        val current = _state.value
        if (!(current.connected && !current.connecting)) return            // nothing live to apply to
        if (isHolding(current)) {
            // held over a dead link: don't rebuild now
            AppLog.i(
                "AlriNorConnect",
                "settings changed while the session is held over a dead link — not rebuilding now"
            )
            return
        }
        val sessionId = current.activeSessionId ?: return
        val target = liveSessionTarget
        // Consumed here, so a node picked during the rebuild counts as a new target on the next
        // pass.
        liveSessionTarget = null
        val serverId = target ?: connectedServerId ?: return
        val why = if (target != null) "node changed" else "routing/split settings changed"
        val protocol = if (target != null) preferredProtocolFor(serverId)
            else connectedProtocol ?: "awg"
        AppLog.i("AlriNorConnect", "$why — re-establishing on $serverId")
        // Stop egress monitoring before re-establishing.
        egressMonitorJob?.cancel()
        // Set only while reestablish runs; finally clears it even if the rebuild throws or is
        // cancelled.
        settingsApplyRunning = true
        try {
            reestablish(sessionId, serverId, protocol, StatusKey.CONNECTING, why, false)
        } finally {
            settingsApplyRunning = false
        }
        // A node picked while connected counts as recent once the session is on it, as a fresh connect does.
        if (target != null && _state.value.connected) {
            dependencies.preferences.setRecentServerIds(LocationsPresentation.recordRecent(_state.value.recentServerIds, serverId))
        }
        // Edits made while re-establishing set the flag again; apply them right away,
        // without another quiet period.
        if (!settingsApplyPending) return
    }
}
