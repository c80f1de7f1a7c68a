/*
 * Holds, in one immutable value, everything the app's UI reads: the server list and selection,
 * sign-in and connection flags, premium plans and quotes, routing and split-tunnel settings, and
 * optional update, maintenance, referral, subscription and device-usage sections. Every field has
 * a default, so UiState() yields a starting state: status STARTING, flags false, empty collections
 * and null sections.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.BillingPlan
import app.alrinor.vpn.api.dto.PlanQuote
import app.alrinor.vpn.api.dto.ServerItem
import app.alrinor.vpn.split.InstalledApp
import app.alrinor.vpn.split.SplitTunnelMode
import app.alrinor.vpn.tunnel.RoutingMode

/**
 * As a data class, copy() builds a new state that changes only the named fields. Premium errors
 * sit in premiumError, apart from error, so the two can be set or cleared separately.
 */
data class UiState(
    val loading: Boolean = false,
    val status: StatusKey = StatusKey.STARTING,
    val statusArg: String? = null,
    val error: ErrorKey? = null,
    val servers: List<ServerItem> = emptyList(),
    val selectedServerId: String? = null,
    val isPremium: Boolean = false,
    val isLoggedIn: Boolean = false,
    val signInRequired: Boolean = false,
    val email: String? = null,
    val connecting: Boolean = false,
    val connected: Boolean = false,
    val activeSessionId: String? = null,
    val secondsRemaining: Int? = null,
    val premiumLoading: Boolean = false,
    val premiumPlans: List<BillingPlan> = emptyList(),
    val selectedPlanId: String? = null,
    val premiumError: ErrorKey? = null,
    val planQuotes: Map<String, PlanQuote> = emptyMap(),
    val creditBalanceRub: Double = 0.0,
    val routingMode: RoutingMode = RoutingMode.FULL,
    val splitMode: SplitTunnelMode = SplitTunnelMode.OFF,
    val splitPackages: Set<String> = emptySet(),
    val installedApps: List<InstalledApp> = emptyList(),
    val installedAppsLoading: Boolean = false,
    val update: UpdateUiState? = null,
    val maintenance: MaintenanceUiState? = null,
    val checkingUpdate: Boolean = false,
    val updateChecked: Boolean = false,
    val referral: ReferralUiState? = null,
    val referralBannerVisible: Boolean = false,
    val subscription: SubscriptionUiState? = null,
    val deviceUsage: DeviceUsageUiState? = null,
    val refreshing: Boolean = false,
    val vpnDisclosureVisible: Boolean = false,
)
