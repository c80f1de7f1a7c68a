package app.alrinor.vpn.storage

import app.alrinor.vpn.split.SplitTunnelMode
import app.alrinor.vpn.tunnel.RoutingMode
import kotlinx.coroutines.flow.Flow

interface DevicePreferencesStore {
    val selectedServerId: Flow<String?>
    val routingMode: Flow<RoutingMode>
    val splitMode: Flow<SplitTunnelMode>
    /**
     * Read against splitMode: a bypass list under EXCLUDE, an only-these list under INCLUDE; under
     * OFF every app is tunneled.
     */
    val splitPackages: Flow<Set<String>>

    /** Epoch millis of the last update check. */
    val lastUpdateCheckAt: Flow<Long>

    /** versionCode the user chose to skip. */
    val skippedUpdateVersionCode: Flow<Int>

    /** Epoch millis when the referral banner was last dismissed. */
    val referralBannerDismissedAt: Flow<Long>

    /** How many times the referral banner has been dismissed. */
    val referralBannerDismissCount: Flow<Int>

    /** Last successfully claimed referral code. */
    val claimedReferralCode: Flow<String?>

    /** Epoch millis of the user's acceptance of the VPN data-flow disclosure. */
    val vpnDisclosureAcceptedAt: Flow<Long>

    suspend fun setSelectedServerId(serverId: String)
    suspend fun setRoutingMode(mode: RoutingMode)
    suspend fun setSplitMode(mode: SplitTunnelMode)
    suspend fun setSplitPackages(packages: Set<String>)
    suspend fun setLastUpdateCheckAt(epochMillis: Long)
    suspend fun setSkippedUpdateVersionCode(versionCode: Int)
    /**
     * Time and count are given in one call so they are set together.
     */
    suspend fun setReferralBannerDismissed(atEpochMillis: Long, count: Int)
    /**
     * Accepts null, matching claimedReferralCode, which can emit null.
     */
    suspend fun setClaimedReferralCode(code: String?)
    suspend fun setVpnDisclosureAcceptedAt(epochMillis: Long)
}
