package app.alrinor.vpn.storage

import app.alrinor.vpn.split.SplitTunnelMode
import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.ui.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Each setting has a Flow for reading and a suspend setter. Members with default bodies (bypass
 * domains, Xray transport, dead-node detour) may be left out by an implementation, which then
 * reads empty or null and drops writes.
 */
interface DevicePreferencesStore {
    val selectedServerId: Flow<String?>
    val routingMode: Flow<RoutingMode>
    val splitMode: Flow<SplitTunnelMode>
    val splitPackages: Flow<Set<String>>
    val splitDefaultsApplied: Flow<Boolean>

    /** User-managed bypassed domains. The default emits an empty set. */
    val bypassDomains: Flow<Set<String>>
        get() = flowOf(emptySet<String>())

    val favoriteServerIds: Flow<Set<String>>
    /**
     * A List, unlike the favorites Set, so the order of recent servers is kept.
     */
    val recentServerIds: Flow<List<String>>
    val lastUpdateCheckAt: Flow<Long>
    val skippedUpdateVersionCode: Flow<Int>
    val dismissedNoticeId: Flow<String?>
    val referralBannerDismissedAt: Flow<Long>
    val referralBannerDismissCount: Flow<Int>
    val claimedReferralCode: Flow<String?>
    val vpnDisclosureAcceptedAt: Flow<Long>
    val autoConnectEnabled: Flow<Boolean>
    val notificationsEnabled: Flow<Boolean>

    /** LAN bypass ("Access local network") toggle. */
    val localNetworkAccessEnabled: Flow<Boolean>
    val batteryPromptShownAt: Flow<Long>
    val themeMode: Flow<ThemeMode>

    suspend fun setSelectedServerId(serverId: String)
    suspend fun setFavoriteServerIds(serverIds: Set<String>)
    suspend fun setRecentServerIds(serverIds: List<String>)
    suspend fun setRoutingMode(mode: RoutingMode)
    suspend fun setSplitMode(mode: SplitTunnelMode)
    suspend fun setSplitPackages(packages: Set<String>)

    /** Persist the bypassed domains. Default is a no-op. */
    suspend fun setBypassDomains(domains: Set<String>) = Unit

    suspend fun setSplitDefaultsApplied(applied: Boolean)
    /**
     * Timestamps in this store are epoch milliseconds.
     */
    suspend fun setLastUpdateCheckAt(epochMillis: Long)
    suspend fun setSkippedUpdateVersionCode(versionCode: Int)
    suspend fun setDismissedNoticeId(id: String)
    /**
     * Time and count are set in one call, so both are always written together.
     */
    suspend fun setReferralBannerDismissed(atEpochMillis: Long, count: Int)
    /**
     * Unlike setDismissedNoticeId, this takes null, so a claimed code can be cleared.
     */
    suspend fun setClaimedReferralCode(code: String?)
    suspend fun setVpnDisclosureAcceptedAt(epochMillis: Long)
    suspend fun setAutoConnectEnabled(enabled: Boolean)
    suspend fun setNotificationsEnabled(enabled: Boolean)
    suspend fun setBatteryPromptShownAt(epochMillis: Long)
    suspend fun setLocalNetworkAccessEnabled(enabled: Boolean)
    suspend fun setThemeMode(mode: ThemeMode)

    /**
     * Per-server working AWG port cache.
     * Returns the cached port for [serverId], or null if no port has been cached yet.
     */
    suspend fun awgWorkingPort(serverId: String): Int?

    suspend fun setAwgWorkingPort(serverId: String, port: Int)

    /** Per-node working Xray transport label, keyed by serverId. Null = none stored. */
    suspend fun xrayWorkingTransport(serverId: String): String? = null

    /**
     * The default drops the label, so xrayWorkingTransport keeps returning null.
     */
    suspend fun setXrayWorkingTransport(serverId: String, label: String) = Unit

    /** Dead-node detour memory, keyed by serverId. Null = no memory yet. */
    suspend fun deadNodeDetour(serverId: String): String? = null

    suspend fun setDeadNodeDetour(serverId: String, value: String) = Unit
}
