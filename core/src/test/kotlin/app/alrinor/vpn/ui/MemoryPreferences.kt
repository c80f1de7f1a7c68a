/*
 * Implements DevicePreferencesStore wholly in memory. Each preference is a public
 * MutableStateFlow, and each setter just assigns its flow's value, so a write is seen at once by
 * collectors and by tests that read or preset `.value` directly. Nothing is written to disk. A
 * second MainViewModel built over the same instance sees every earlier write, which is how tests
 * simulate a restart. Learned AWG ports are kept apart, in a plain map keyed by server id.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.split.SplitTunnelMode
import app.alrinor.vpn.storage.DevicePreferencesStore
import app.alrinor.vpn.tunnel.RoutingMode
import kotlinx.coroutines.flow.MutableStateFlow

/** Test helper: the program's preferences (FileDevicePreferences) live in the desktop module, out of the core's reach. */
class MemoryPreferences : DevicePreferencesStore {
    /**
     * Defaults for a fresh install: no selected server, FULL routing, default split mode and empty
     * sets and lists.
     */
    override val selectedServerId = MutableStateFlow<String?>(null)
    override val routingMode = MutableStateFlow(RoutingMode.FULL)
    override val splitMode = MutableStateFlow(SplitTunnelMode.DEFAULT)
    override val splitPackages = MutableStateFlow(emptySet<String>())
    override val splitDefaultsApplied = MutableStateFlow(false)
    override val bypassDomains = MutableStateFlow(emptySet<String>())
    override val favoriteServerIds = MutableStateFlow(emptySet<String>())
    override val recentServerIds = MutableStateFlow(emptyList<String>())
    override val lastUpdateCheckAt = MutableStateFlow(0L)
    override val skippedUpdateVersionCode = MutableStateFlow(0)
    override val dismissedNoticeId = MutableStateFlow<String?>(null)
    override val referralBannerDismissedAt = MutableStateFlow(0L)
    override val referralBannerDismissCount = MutableStateFlow(0)
    override val claimedReferralCode = MutableStateFlow<String?>(null)
    /**
     * 0 means the VPN disclosure was never accepted, so a first connect shows it. Tests set any
     * non-zero value to skip it.
     */
    override val vpnDisclosureAcceptedAt = MutableStateFlow(0L)
    override val autoConnectEnabled = MutableStateFlow(false)
    override val notificationsEnabled = MutableStateFlow(true)
    /**
     * Off by default. Tests set it before building the model so the saved value applies at start.
     */
    override val localNetworkAccessEnabled = MutableStateFlow(false)
    override val batteryPromptShownAt = MutableStateFlow(0L)
    override val themeMode = MutableStateFlow(ThemeMode.DEFAULT)
    /**
     * A plain HashMap with no locking. Tests do not read it directly; it is used only through
     * awgWorkingPort and setAwgWorkingPort.
     */
    private val awgPorts = HashMap<String, Int>()

    /**
     * StateFlow conflates equal values, so writing the value a flow already holds notifies no
     * collector.
     */
    override suspend fun setSelectedServerId(serverId: String) { selectedServerId.value = serverId }
    override suspend fun setFavoriteServerIds(serverIds: Set<String>) { favoriteServerIds.value = serverIds }
    override suspend fun setRecentServerIds(serverIds: List<String>) { recentServerIds.value = serverIds }
    override suspend fun setRoutingMode(mode: RoutingMode) { routingMode.value = mode }
    override suspend fun setSplitMode(mode: SplitTunnelMode) { splitMode.value = mode }
    override suspend fun setSplitPackages(packages: Set<String>) { splitPackages.value = packages }
    override suspend fun setBypassDomains(domains: Set<String>) { bypassDomains.value = domains }
    override suspend fun setSplitDefaultsApplied(applied: Boolean) { splitDefaultsApplied.value = applied }
    override suspend fun setLastUpdateCheckAt(epochMillis: Long) { lastUpdateCheckAt.value = epochMillis }
    override suspend fun setSkippedUpdateVersionCode(versionCode: Int) { skippedUpdateVersionCode.value = versionCode }
    override suspend fun setDismissedNoticeId(id: String) { dismissedNoticeId.value = id }
    /**
     * Two separate assignments: an observer can see the new time before the new count. Tests wait
     * on the count.
     */
    override suspend fun setReferralBannerDismissed(atEpochMillis: Long, count: Int) {
        referralBannerDismissedAt.value = atEpochMillis; referralBannerDismissCount.value = count
    }
    /**
     * Passing null clears the claimed code.
     */
    override suspend fun setClaimedReferralCode(code: String?) { claimedReferralCode.value = code }
    override suspend fun setVpnDisclosureAcceptedAt(epochMillis: Long) { vpnDisclosureAcceptedAt.value = epochMillis }
    override suspend fun setAutoConnectEnabled(enabled: Boolean) { autoConnectEnabled.value = enabled }
    override suspend fun setNotificationsEnabled(enabled: Boolean) { notificationsEnabled.value = enabled }
    override suspend fun setBatteryPromptShownAt(epochMillis: Long) { batteryPromptShownAt.value = epochMillis }
    override suspend fun setLocalNetworkAccessEnabled(enabled: Boolean) { localNetworkAccessEnabled.value = enabled }
    override suspend fun setThemeMode(mode: ThemeMode) { themeMode.value = mode }
    /**
     * Null for a server with no recorded port.
     */
    override suspend fun awgWorkingPort(serverId: String): Int? = awgPorts[serverId]
    override suspend fun setAwgWorkingPort(serverId: String, port: Int) { awgPorts[serverId] = port }
}
