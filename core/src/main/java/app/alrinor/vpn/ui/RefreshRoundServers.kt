/*
 * Fetches the server list, returning any thrown exception as a failed Result instead of throwing.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ServerItem

internal suspend fun MainViewModel.refreshRoundServers(): Result<List<ServerItem>> {
    return runCatching { dependencies.vpnRepository.servers() }
}
