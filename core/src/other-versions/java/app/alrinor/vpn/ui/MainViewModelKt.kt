/*
 * Helpers that turn backend data into UI shapes. A server list gains an "auto" entry at its front,
 * a referral summary becomes a ReferralUiState, and a nullable session becomes device usage.
 */
@file:JvmName("MainViewModelKt")

package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ReferralSummaryResponse
import app.alrinor.vpn.api.dto.ServerItem
import app.alrinor.vpn.vpn.ActiveSessionState

const val AUTO_SERVER_ID = "auto"

/** Добавляет пункт «auto» в начало списка, если его нет; протоколы берутся с первого незаблокированного сервера. */
internal fun withAutoOption(servers: List<ServerItem>): List<ServerItem> {
    // An empty list, or one that already holds the auto id, comes back unchanged, so repeated
    // calls never add a second entry.
    if (servers.isEmpty() || servers.any { it.id == AUTO_SERVER_ID }) return servers
    // If every server is locked, the first server supplies the protocols.
    val reference = servers.firstOrNull { !it.locked } ?: servers.first()
    val auto = ServerItem(
        AUTO_SERVER_ID, "", "", "", true, true, false,
        reference.supportedProtocols, reference.preferredProtocol,
    )
    return listOf(auto) + servers
}

internal fun ReferralSummaryResponse.toUiState(): ReferralUiState =
    ReferralUiState(
        false,
        false,
        code,
        shareUrl,
        botUrl,
        referredCount,
        pendingCredits,
        pendingCreditRub,
        referrerRewardRub,
        referredDiscountRub,
        canClaim,
    )

internal fun ActiveSessionState?.toDeviceUsage(): DeviceUsageUiState? {
    val session = this ?: return null
    // Returns null when the session or its activeDevices count is missing. For example,
    // activeDevices 2 with allowance 3 gives DeviceUsageUiState(2, 3).
    val active = session.activeDevices ?: return null
    return DeviceUsageUiState(active, session.allowance)
}
