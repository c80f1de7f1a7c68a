package app.alrinor.vpn.desktop.storage

import app.alrinor.vpn.split.SplitTunnelMode
import app.alrinor.vpn.storage.DevicePreferencesStore
import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.ui.ThemeMode
import java.io.File
import java.util.Properties
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Desktop store for device preferences, kept in a Java properties file. At construction the file
 * is read once and each tracked setting is seeded into its own MutableStateFlow. Most setters
 * update that flow and then call persist, which rewrites the whole file. The per-server lookups
 * and lastRunVersionCode have no flow and read props directly.
 */
class FileDevicePreferences(private val file: File) : DevicePreferencesStore {

    /**
     * The single in-memory copy of every key, loaded only here. If the file is missing, props
     * stays empty and every flow below starts at its default. Any exception from reading or
     * parsing the file is not caught, so it escapes the constructor.
     */
    private val props = Properties().apply {
        if (file.exists()) {
            file.inputStream().use { stream ->
                load(stream)
            }
        }
    }
    /**
     * Null when the key is absent; no default server is chosen here.
     */
    private val _selectedServerId = MutableStateFlow<String?>(props.getProperty(SELECTED_SERVER_ID))
    /**
     * The stored comma-joined text is split, trimmed and stripped of empties, so "a, b,,a" becomes
     * {"a", "b"}.
     */
    private val _favoriteServerIds = MutableStateFlow(decodeSet(props.getProperty(FAVORITE_SERVER_IDS)))
    /**
     * Unlike the favorites, duplicates and order survive, so "x,y,x" decodes to [x, y, x].
     */
    private val _recentServerIds = MutableStateFlow(decodeList(props.getProperty(RECENT_SERVER_IDS)))
    /**
     * An absent key hands null to fromTag, which picks the value in that case.
     */
    private val _routingMode = MutableStateFlow(RoutingMode.fromTag(props.getProperty(ROUTING_MODE)))
    /**
     * fromStorage is only called when a value is stored; an absent key goes straight to
     * SplitTunnelMode.DEFAULT.
     */
    private val _splitMode = MutableStateFlow(
        props.getProperty(SPLIT_MODE)?.let { SplitTunnelMode.fromStorage(it) } ?: SplitTunnelMode.DEFAULT
    )
    private val _splitPackages = MutableStateFlow(decodeSet(props.getProperty(SPLIT_PACKAGES)))
    private val _bypassDomains = MutableStateFlow(decodeSet(props.getProperty(BYPASS_DOMAINS)))
    /**
     * toBooleanStrictOrNull accepts only the exact strings "true" and "false". Anything else, such
     * as "TRUE" or "1", falls back to the default, as it does for every boolean flag below.
     */
    private val _splitDefaultsApplied =
        MutableStateFlow(props.getProperty(SPLIT_DEFAULTS_APPLIED)?.toBooleanStrictOrNull() ?: false)
    /**
     * Epoch-millis timestamps start at 0L when absent or not a number; the other timestamp and
     * counter fields follow the same rule.
     */
    private val _lastUpdateCheckAt = MutableStateFlow(props.getProperty(LAST_UPDATE_CHECK_AT)?.toLongOrNull() ?: 0L)
    private val _skippedUpdateVersionCode =
        MutableStateFlow(props.getProperty(SKIPPED_UPDATE_VERSION_CODE)?.toIntOrNull() ?: 0)
    private val _dismissedNoticeId = MutableStateFlow<String?>(props.getProperty(DISMISSED_NOTICE_ID))
    private val _referralBannerDismissedAt =
        MutableStateFlow(props.getProperty(REFERRAL_BANNER_DISMISSED_AT)?.toLongOrNull() ?: 0L)
    private val _referralBannerDismissCount =
        MutableStateFlow(props.getProperty(REFERRAL_BANNER_DISMISS_COUNT)?.toIntOrNull() ?: 0)
    /**
     * An empty stored value maps to null, which is how setClaimedReferralCode encodes a cleared
     * code.
     */
    private val _claimedReferralCode =
        MutableStateFlow<String?>(props.getProperty(CLAIMED_REFERRAL_CODE)?.takeIf { it.isNotEmpty() })
    private val _vpnDisclosureAcceptedAt =
        MutableStateFlow(props.getProperty(VPN_DISCLOSURE_ACCEPTED_AT)?.toLongOrNull() ?: 0L)
    private val _autoConnectEnabled =
        MutableStateFlow(props.getProperty(AUTO_CONNECT_ENABLED)?.toBooleanStrictOrNull() ?: false)
    private val _notificationsEnabled =
        MutableStateFlow(props.getProperty(NOTIFICATIONS_ENABLED)?.toBooleanStrictOrNull() ?: true)
    private val _batteryPromptShownAt =
        MutableStateFlow(props.getProperty(BATTERY_PROMPT_SHOWN_AT)?.toLongOrNull() ?: 0L)
    private val _localNetworkAccessEnabled =
        MutableStateFlow(props.getProperty(LOCAL_NETWORK_ACCESS)?.toBooleanStrictOrNull() ?: false)
    /**
     * ThemeMode.fromWire receives null when the key is absent or not an integer.
     */
    private val _themeMode = MutableStateFlow(ThemeMode.fromWire(props.getProperty(THEME_MODE)?.toIntOrNull()))
    private val _killSwitchEnabled =
        MutableStateFlow(props.getProperty(KILL_SWITCH)?.toBooleanStrictOrNull() ?: false)
    private val _autoUpdateEnabled =
        MutableStateFlow(props.getProperty(AUTO_UPDATE)?.toBooleanStrictOrNull() ?: true)
    private val _crashReportsEnabled =
        MutableStateFlow(props.getProperty(CRASH_REPORTS)?.toBooleanStrictOrNull() ?: true)

    /**
     * The mutable flows are exposed only as read-only types, so changes can only come through the
     * setters below.
     */
    override val selectedServerId: Flow<String?> = _selectedServerId
    override val favoriteServerIds: Flow<Set<String>> = _favoriteServerIds
    override val recentServerIds: Flow<List<String>> = _recentServerIds
    override val routingMode: Flow<RoutingMode> = _routingMode
    override val splitMode: Flow<SplitTunnelMode> = _splitMode
    override val splitPackages: Flow<Set<String>> = _splitPackages
    /**
     * Typed as StateFlow rather than Flow, so callers can read the current set synchronously
     * through value.
     */
    override val bypassDomains: StateFlow<Set<String>> = _bypassDomains
    override val splitDefaultsApplied: Flow<Boolean> = _splitDefaultsApplied
    override val lastUpdateCheckAt: Flow<Long> = _lastUpdateCheckAt
    override val skippedUpdateVersionCode: Flow<Int> = _skippedUpdateVersionCode
    override val dismissedNoticeId: Flow<String?> = _dismissedNoticeId
    override val referralBannerDismissedAt: Flow<Long> = _referralBannerDismissedAt
    override val referralBannerDismissCount: Flow<Int> = _referralBannerDismissCount
    override val claimedReferralCode: Flow<String?> = _claimedReferralCode
    override val vpnDisclosureAcceptedAt: Flow<Long> = _vpnDisclosureAcceptedAt
    override val autoConnectEnabled: Flow<Boolean> = _autoConnectEnabled
    override val notificationsEnabled: Flow<Boolean> = _notificationsEnabled
    override val batteryPromptShownAt: Flow<Long> = _batteryPromptShownAt
    override val localNetworkAccessEnabled: Flow<Boolean> = _localNetworkAccessEnabled
    override val themeMode: Flow<ThemeMode> = _themeMode
    /**
     * These three have no override, so they are desktop-only settings outside
     * DevicePreferencesStore.
     */
    val killSwitchEnabled: StateFlow<Boolean> = _killSwitchEnabled
    val autoUpdateEnabled: StateFlow<Boolean> = _autoUpdateEnabled
    val crashReportsEnabled: StateFlow<Boolean> = _crashReportsEnabled

    /**
     * The flow is set before the disk write, so collectors can observe the new value while the
     * file is still being rewritten.
     */
    suspend fun setKillSwitchEnabled(enabled: Boolean) {
        _killSwitchEnabled.value = enabled
        persist(KILL_SWITCH, enabled.toString())
    }

    suspend fun setAutoUpdateEnabled(enabled: Boolean) {
        _autoUpdateEnabled.value = enabled
        persist(AUTO_UPDATE, enabled.toString())
    }

    /**
     * Not suspend, unlike its siblings. The suspend setters also block the calling thread, because
     * persist does plain file I/O without switching dispatcher.
     */
    fun setCrashReportsEnabled(enabled: Boolean) {
        _crashReportsEnabled.value = enabled
        persist(CRASH_REPORTS, enabled.toString())
    }

    // Synchronous read of the stored version code of the last run; 0 when none is stored.
    fun lastRunVersionCode(): Int = props.getProperty(LAST_RUN_VERSION_CODE)?.toIntOrNull() ?: 0

    /**
     * There is no flow for this value. lastRunVersionCode still sees it at once, because persist
     * writes into props first.
     */
    fun setLastRunVersionCode(code: Int) {
        persist(LAST_RUN_VERSION_CODE, code.toString())
    }

    override suspend fun setThemeMode(mode: ThemeMode) {
        _themeMode.value = mode
        // Stored as the integer wire code, which is read back through toIntOrNull and
        // ThemeMode.fromWire.
        persist(THEME_MODE, mode.wire.toString())
    }

    override suspend fun setAutoConnectEnabled(enabled: Boolean) {
        _autoConnectEnabled.value = enabled
        persist(AUTO_CONNECT_ENABLED, enabled.toString())
    }

    override suspend fun setNotificationsEnabled(enabled: Boolean) {
        _notificationsEnabled.value = enabled
        persist(NOTIFICATIONS_ENABLED, enabled.toString())
    }

    override suspend fun setLocalNetworkAccessEnabled(enabled: Boolean) {
        _localNetworkAccessEnabled.value = enabled
        persist(LOCAL_NETWORK_ACCESS, enabled.toString())
    }

    override suspend fun setBatteryPromptShownAt(epochMillis: Long) {
        _batteryPromptShownAt.value = epochMillis
        persist(BATTERY_PROMPT_SHOWN_AT, epochMillis.toString())
    }

    override suspend fun setVpnDisclosureAcceptedAt(epochMillis: Long) {
        _vpnDisclosureAcceptedAt.value = epochMillis
        persist(VPN_DISCLOSURE_ACCEPTED_AT, epochMillis.toString())
    }

    override suspend fun setClaimedReferralCode(code: String?) {
        _claimedReferralCode.value = code
        // Null is stored as an empty string. On the next load an empty value is read back as
        // null, since getProperty itself only returns null for an absent key.
        persist(CLAIMED_REFERRAL_CODE, code.orEmpty())
    }

    /**
     * Two persist calls rewrite the file twice. The lock is released between them, so the two keys
     * are not written as one atomic step.
     */
    override suspend fun setReferralBannerDismissed(atEpochMillis: Long, count: Int) {
        _referralBannerDismissedAt.value = atEpochMillis
        _referralBannerDismissCount.value = count
        persist(REFERRAL_BANNER_DISMISSED_AT, atEpochMillis.toString())
        persist(REFERRAL_BANNER_DISMISS_COUNT, count.toString())
    }

    override suspend fun setSelectedServerId(serverId: String) {
        _selectedServerId.value = serverId
        persist(SELECTED_SERVER_ID, serverId)
    }

    override suspend fun setFavoriteServerIds(serverIds: Set<String>) {
        _favoriteServerIds.value = serverIds
        // Ids are joined by commas with no escaping. An id containing a comma, or padded with
        // spaces, will not round-trip unchanged through decodeSet.
        persist(FAVORITE_SERVER_IDS, serverIds.joinToString(","))
    }

    override suspend fun setRecentServerIds(serverIds: List<String>) {
        _recentServerIds.value = serverIds
        // List order is kept, so callers control recency ordering and any length limit.
        persist(RECENT_SERVER_IDS, serverIds.joinToString(","))
    }

    override suspend fun setRoutingMode(mode: RoutingMode) {
        _routingMode.value = mode
        // The string tag is stored, and the loader maps it back through RoutingMode.fromTag.
        persist(ROUTING_MODE, mode.tag)
    }

    override suspend fun setSplitMode(mode: SplitTunnelMode) {
        _splitMode.value = mode
        // Read back through SplitTunnelMode.fromStorage on the next load.
        persist(SPLIT_MODE, mode.storageValue)
    }

    override suspend fun setSplitPackages(packages: Set<String>) {
        _splitPackages.value = packages
        persist(SPLIT_PACKAGES, packages.joinToString(","))
    }

    override suspend fun setBypassDomains(domains: Set<String>) {
        _bypassDomains.value = domains
        persist(BYPASS_DOMAINS, domains.joinToString(","))
    }

    override suspend fun setSplitDefaultsApplied(applied: Boolean) {
        _splitDefaultsApplied.value = applied
        persist(SPLIT_DEFAULTS_APPLIED, applied.toString())
    }

    override suspend fun setLastUpdateCheckAt(epochMillis: Long) {
        _lastUpdateCheckAt.value = epochMillis
        persist(LAST_UPDATE_CHECK_AT, epochMillis.toString())
    }

    override suspend fun setSkippedUpdateVersionCode(versionCode: Int) {
        _skippedUpdateVersionCode.value = versionCode
        persist(SKIPPED_UPDATE_VERSION_CODE, versionCode.toString())
    }

    override suspend fun setDismissedNoticeId(id: String) {
        _dismissedNoticeId.value = id
        persist(DISMISSED_NOTICE_ID, id)
    }

    /**
     * The last working AmneziaWG port recorded for this server, or null if none is
     * recorded or the stored value is not a valid port.
     */
    override suspend fun awgWorkingPort(serverId: String): Int? =
        props.getProperty(AWG_WORKING_PORT_PREFIX + serverId)
            ?.toIntOrNull()
            ?.takeIf { it in 1..65_535 }

    /**
     * No range check on write; the reader drops anything outside 1..65535, so storing 0 reads back
     * as null.
     */
    override suspend fun setAwgWorkingPort(serverId: String, port: Int) {
        persist(AWG_WORKING_PORT_PREFIX + serverId, port.toString())
    }

    /**
     * The label of the Xray transport that last connected for this server,
     * or null when none (or a blank value) is recorded.
     */
    override suspend fun xrayWorkingTransport(serverId: String): String? =
        props.getProperty(XRAY_WORKING_TRANSPORT_PREFIX + serverId)?.takeIf { it.isNotBlank() }

    /** Record [label] as the last working Xray transport for a server. */
    override suspend fun setXrayWorkingTransport(serverId: String, label: String) {
        // A blank label is stored as-is and reads back as null.
        persist(XRAY_WORKING_TRANSPORT_PREFIX + serverId, label)
    }

    /**
     * The dead protocol detour recorded for a server, or null when none (or a blank
     * value) is recorded.
     */
    override suspend fun deadNodeDetour(serverId: String): String? =
        props.getProperty(DEAD_NODE_PREFIX + serverId)?.takeIf { it.isNotBlank() }

    /** Record (or clear, with `""`) the dead protocol detour for a server. */
    override suspend fun setDeadNodeDetour(serverId: String, value: String) {
        // Clearing keeps the key in the file with an empty value; no per-server key is ever
        // removed.
        persist(DEAD_NODE_PREFIX + serverId, value)
    }

    /**
     * Synchronized on this instance, so concurrent setters cannot interleave their setProperty and
     * store steps. The flow updates in the callers happen outside this lock.
     */
    @Synchronized
    private fun persist(key: String, value: String) {
        // Props is updated first, so the file written next holds every key, both tracked and
        // per-server.
        props.setProperty(key, value)
        // Creates the parent directories when needed; for a bare relative file name parentFile is
        // null and this is skipped.
        file.parentFile?.mkdirs()
        // outputStream truncates the file before store writes the comment header and every
        // property. An exception here propagates to the setter after its flow has already changed.
        file.outputStream().use { stream ->
            props.store(stream, "AlriNor VPN desktop preferences")
        }
    }

    /**
     * Null (absent key) and "" both yield an empty list; for example " a ,,b " gives [a, b].
     */
    private fun decodeList(raw: String?): List<String> {
        if (raw == null) return emptyList()
        return raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * toSet removes duplicates while keeping first-seen order.
     */
    private fun decodeSet(raw: String?): Set<String> {
        return decodeList(raw).toSet()
    }

    /**
     * These strings are the literal keys in the file. Renaming one leaves values saved under the
     * old name unread.
     */
    private companion object {
        const val SELECTED_SERVER_ID = "selected_server_id"
        const val FAVORITE_SERVER_IDS = "favorite_server_ids"
        const val RECENT_SERVER_IDS = "recent_server_ids"
        const val ROUTING_MODE = "routing_mode"
        const val SPLIT_MODE = "split_mode"
        const val SPLIT_PACKAGES = "split_packages"
        const val BYPASS_DOMAINS = "bypass_domains"
        const val SPLIT_DEFAULTS_APPLIED = "split_defaults_applied"
        const val LAST_UPDATE_CHECK_AT = "last_update_check_at"
        const val SKIPPED_UPDATE_VERSION_CODE = "skipped_update_version_code"
        const val DISMISSED_NOTICE_ID = "dismissed_notice_id"
        const val REFERRAL_BANNER_DISMISSED_AT = "referral_banner_dismissed_at"
        const val REFERRAL_BANNER_DISMISS_COUNT = "referral_banner_dismiss_count"
        const val CLAIMED_REFERRAL_CODE = "claimed_referral_code"
        const val VPN_DISCLOSURE_ACCEPTED_AT = "vpn_disclosure_accepted_at"
        const val AUTO_CONNECT_ENABLED = "auto_connect_enabled"
        const val NOTIFICATIONS_ENABLED = "notifications_enabled"
        const val BATTERY_PROMPT_SHOWN_AT = "battery_prompt_shown_at"
        const val LOCAL_NETWORK_ACCESS = "local_network_access"
        const val KILL_SWITCH = "kill_switch"
        const val AUTO_UPDATE = "auto_update"
        const val CRASH_REPORTS = "crash_reports"
        const val LAST_RUN_VERSION_CODE = "last_run_version_code"
        const val THEME_MODE = "theme_mode"
        // Keyed `awg_working_port.<serverId>`.
        const val AWG_WORKING_PORT_PREFIX = "awg_working_port."
        // Keyed `xray_working_transport.<serverId>`.
        const val XRAY_WORKING_TRANSPORT_PREFIX = "xray_working_transport."
        // Keyed `dead_node.<serverId>`.
        const val DEAD_NODE_PREFIX = "dead_node."
    }
}
