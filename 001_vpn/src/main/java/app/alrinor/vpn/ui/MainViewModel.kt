package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ReferralSummaryResponse
import app.alrinor.vpn.api.dto.ServerItem
import app.alrinor.vpn.vpn.ActiveSessionState

import kotlin.time.TimeSource

/**
 * Leaves loading, issuing, claimedCode and error at their defaults.
 */
internal fun ReferralSummaryResponse.toUiState(): ReferralUiState = ReferralUiState(
    code = code,
    shareUrl = shareUrl,
    botUrl = botUrl,
    referredCount = referredCount,
    pendingCredits = pendingCredits,
    pendingCreditRub = pendingCreditRub,
    referrerRewardRub = referrerRewardRub,
    referredDiscountRub = referredDiscountRub,
    canClaim = canClaim,
)

/**
 * Null when the state itself or its activeDevices is null.
 */
internal fun ActiveSessionState?.toDeviceUsage(): DeviceUsageUiState? = this?.let { state ->
    state.activeDevices?.let { active ->
        DeviceUsageUiState(active = active, allowance = state.allowance)
    }
}

/** Server id reserved for the client-side Auto pseudo-row. */
const val AUTO_SERVER_ID = "auto"

/**
 * Prepends the Auto pseudo-row to a server list when the list does not already contain it,
 * taking the protocols from the first unlocked entry (or the first entry if all are locked).
 * A no-op for an empty list or one that already has an auto row.
 */
internal fun List<ServerItem>.withAutoOption(): List<ServerItem> {
    // The empty check guards first() below; the id check makes repeated calls return the list
    // unchanged.
    if (isEmpty() || any { it.id == AUTO_SERVER_ID }) return this
    val template = firstOrNull { !it.locked } ?: first()
    val auto = ServerItem(
        id = AUTO_SERVER_ID,
        country = "",
        countryCode = "",
        city = "",
        availableOnFree = true,
        recommended = true,
        locked = false,
        supportedProtocols = template.supportedProtocols,
        preferredProtocol = template.preferredProtocol,
    )
    // Auto always goes first, e.g. [a, b] becomes [auto, a, b].
    return listOf(auto) + this
}

/**
 * Returns a clock giving the milliseconds elapsed since this call, from a monotonic time source.
 */
internal fun processMonotonicClock(): () -> Long {
    val origin = TimeSource.Monotonic.markNow()
    return { origin.elapsedNow().inWholeMilliseconds }
}
