package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.BillingPlan
import app.alrinor.vpn.api.dto.PlanQuote
import app.alrinor.vpn.api.dto.ServerItem
import app.alrinor.vpn.split.DomainRuleError
import app.alrinor.vpn.split.InstalledApp
import app.alrinor.vpn.split.SplitTunnelMode
import app.alrinor.vpn.tunnel.RoutingMode

/**
 * Immutable snapshot of everything the UI shows, so any change goes through copy() with only the
 * altered fields. Because it is a data class, equality compares every field, including the lists,
 * sets and maps, so two snapshots with the same contents count as equal. A bare UiState() is the
 * cold-start screen: status STARTING, nothing loading, not logged in, not connected, and no
 * servers, plans or installed apps. statusArg and errorArg only add detail to status and error,
 * and a null error means no error is shown. The nested states (checkout, referral, subscription
 * and the rest) stay null until their data arrives. adsAvailable, accountIdentified,
 * backgroundWorkUnrestricted and notificationsEnabled start true, so their prompts stay hidden
 * until a later update clears the flag.
 */
data class UiState(
    val loading: Boolean = false,
    val status: StatusKey = StatusKey.STARTING,
    val statusArg: String? = null,
    val error: ErrorKey? = null,
    val errorArg: String? = null,
    val servers: List<ServerItem> = emptyList(),
    val selectedServerId: String? = null,
    // Locally-pinned favourite server ids.
    val favoriteServerIds: Set<String> = emptySet(),
    // Most-recently-connected server ids, newest first.
    val recentServerIds: List<String> = emptyList(),
    val isPremium: Boolean = false,
    val isLoggedIn: Boolean = false,
    // First-run gate: true while the device still has to sign in.
    val signInRequired: Boolean = false,
    val email: String? = null,
    val emailVerified: Boolean = false,
    val hasPassword: Boolean = false,
    val connecting: Boolean = false,
    val connected: Boolean = false,
    // Id of the active VPN session, if any.
    val activeSessionId: String? = null,
    // Seconds until the active session expires, or null when no finite
    // expiry is known.
    val secondsRemaining: Int? = null,

    // Premium gate
    val premiumLoading: Boolean = false,
    val premiumPlans: List<BillingPlan> = emptyList(),
    val selectedPlanId: String? = null,
    val premiumError: ErrorKey? = null,
    val planQuotes: Map<String, PlanQuote> = emptyMap(),
    val promoFirstPurchaseOnly: Boolean = false,
    // Referral-credit balance and usable payment-method ids.
    val creditBalanceRub: Double = 0.0,
    val paymentMethods: List<Int> = emptyList(),
    // Whether the free trial is offered to this account.
    val trialAvailable: Boolean = false,
    // Whether rewarded ads can be offered in the current build.
    val adsAvailable: Boolean = true,
    // Remaining free-access balance; null when there is none.
    val freeBytesLeft: Long? = null,
    // Guards against a duplicate trial request while one is in flight.
    val trialLoading: Boolean = false,
    // False when the backend reports the account as not identified.
    val accountIdentified: Boolean = true,

    val checkout: CheckoutUiState? = null,

    // Split-routing state.
    val routingMode: RoutingMode = RoutingMode.FULL,
    val splitMode: SplitTunnelMode = SplitTunnelMode.DEFAULT,
    val splitPackages: Set<String> = emptySet(),
    val installedApps: List<InstalledApp> = emptyList(),
    // True while the installed apps are being scanned.
    val installedAppsLoading: Boolean = false,
    val bypassDomains: List<String> = emptyList(),
    // Last rejected domain-rule input.
    val domainRuleError: DomainRuleError? = null,

    // In-app update and maintenance banners.
    val update: UpdateUiState? = null,
    val maintenance: MaintenanceUiState? = null,
    // Server notice banner.
    val notice: NoticeUiState? = null,
    // Manual update check: in-flight flag and "up to date" marker.
    val checkingUpdate: Boolean = false,
    val updateChecked: Boolean = false,

    // Referral dashboard; null until loaded.
    val referral: ReferralUiState? = null,
    val referralBannerVisible: Boolean = false,

    // Account centre summary; null until loaded.
    val subscription: SubscriptionUiState? = null,
    val deviceUsage: DeviceUsageUiState? = null,
    val devices: DevicesUiState? = null,
    val slot: SlotUiState? = null,
    // Pull-to-refresh in-flight flag.
    val refreshing: Boolean = false,

    val vpnDisclosureVisible: Boolean = false,
    val batterySheetVisible: Boolean = false,
    val backgroundWorkUnrestricted: Boolean = true,

    val autoConnectEnabled: Boolean = false,
    val notificationsEnabled: Boolean = true,
    val localNetworkAccessEnabled: Boolean = false,
    // Light/dark override for the whole app.
    val themeMode: ThemeMode = ThemeMode.DEFAULT,
    // Last referral code activated on this device.
    val claimedPromoCode: String? = null,
    // In-flight flag for sending a problem report.
    val reportingProblem: Boolean = false,
)
