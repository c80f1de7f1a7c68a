package app.alrinor.vpn.ui

import app.alrinor.vpn.ads.AdRewardGateway
import app.alrinor.vpn.ads.RewardedAdGateway
import app.alrinor.vpn.auth.AuthGateway
import app.alrinor.vpn.auth.SignInSessionCloser
import app.alrinor.vpn.billing.BillingGateway
import app.alrinor.vpn.devices.DeviceGateway
import app.alrinor.vpn.net.DomainResolver
import app.alrinor.vpn.net.EndpointProbe
import app.alrinor.vpn.net.NetworkMonitor
import app.alrinor.vpn.net.UnderlayProbe
import app.alrinor.vpn.net.VpnConflictProbe
import app.alrinor.vpn.power.BackgroundWorkGateway
import app.alrinor.vpn.push.PushGateway
import app.alrinor.vpn.push.PushTokenProvider
import app.alrinor.vpn.referral.ReferralGateway
import app.alrinor.vpn.split.DomainRules
import app.alrinor.vpn.split.InstalledAppsProvider
import app.alrinor.vpn.split.SplitDefaultsGateway
import app.alrinor.vpn.storage.DevicePreferencesStore
import app.alrinor.vpn.storage.SecureStoreContract
import app.alrinor.vpn.support.ProblemReportGateway
import app.alrinor.vpn.tunnel.EgressProbe
import app.alrinor.vpn.tunnel.KillSwitchGateway
import app.alrinor.vpn.tunnel.LocalNetworkLinks
import app.alrinor.vpn.tunnel.RussiaDomains
import app.alrinor.vpn.tunnel.SessionExpiryScheduler
import app.alrinor.vpn.tunnel.TunAddressProvider
import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.update.ApkInstaller
import app.alrinor.vpn.update.UpdateGateway
import app.alrinor.vpn.vpn.VpnGateway

import kotlinx.coroutines.flow.SharedFlow

/**
 * Everything the Main screen needs, as one object.
 */
interface MainDependencies {
    /**
     * Members with no getter body, such as this one, have no default and must be supplied by every
     * implementation.
     */
    val secureStore: SecureStoreContract
    val preferences: DevicePreferencesStore
    val authRepository: AuthGateway
    val vpnRepository: VpnGateway
    val billingRepository: BillingGateway
    val deviceRepository: DeviceGateway
    val referralRepository: ReferralGateway
    val pushRepository: PushGateway
    val pushTokenProvider: PushTokenProvider
    val rewardedAds: RewardedAdGateway
    /**
     * Both engines share the TunnelController type, so mixing up these two properties still
     * compiles.
     */
    val awgTunnelController: TunnelController
    val xrayTunnelController: TunnelController
    val signInSessionCloser: SignInSessionCloser

    /** Background session-expiry scheduler; no-op by default. */
    val sessionExpiry: SessionExpiryScheduler get() = SessionExpiryScheduler.None

    /** Device network state; unknown by default. */
    val networkMonitor: NetworkMonitor get() = NetworkMonitor.Unknown

    /** Background-work restrictions; unrestricted by default. */
    val backgroundWork: BackgroundWorkGateway get() = BackgroundWorkGateway.Unrestricted

    /** Whether per-app split is delivered in the tunnel config text; false by default. */
    val perAppSplitInConfig: Boolean get() = false

    /** Provides the TUN addresses; the shared default by default. */
    val tunAddressProvider: TunAddressProvider get() = TunAddressProvider.Default

    /** Link properties of the active default network; none by default. */
    val localNetworkLinks: LocalNetworkLinks get() = LocalNetworkLinks.None

    /** Whether the Xray core engine is used; false by default. */
    val useXrayCoreEngine: Boolean get() = false

    /** Optional TLS fingerprint override for Xray connects; null = no override. */
    val xrayFingerprintOverride: String? get() = null

    /** Whether QUIC is blocked in the Xray routing; true by default. */
    val xrayBlockQuic: Boolean get() = true

    /**
     * Unlike the neighbouring probes, the egress probe has no default and must always be provided.
     */
    val egressProbe: EgressProbe

    /** Kill-switch; [KillSwitchGateway.None] by default. */
    val killSwitch: KillSwitchGateway get() = KillSwitchGateway.None

    /** Underlay detector; [UnderlayProbe.Unknown] by default. */
    val underlayProbe: UnderlayProbe get() = UnderlayProbe.Unknown

    /** Server endpoint reachability probe; none by default. */
    val endpointProbe: EndpointProbe get() = EndpointProbe.None

    /** VPN conflict probe; [VpnConflictProbe.None] by default. */
    val vpnConflictProbe: VpnConflictProbe get() = VpnConflictProbe.None

    val installedApps: InstalledAppsProvider
    val splitDefaults: SplitDefaultsGateway
    val updateRepository: UpdateGateway
    val apkInstaller: ApkInstaller
    val adRewardRepository: AdRewardGateway
    /**
     * Required, with no default; unlike russiaDirectDomains, an implementation cannot omit it.
     */
    val russiaDirectIps: List<String>
    /** Domains routed directly; empty by default. */
    val russiaDirectDomains: RussiaDomains get() = RussiaDomains.EMPTY
    /**
     * Like the members above, these two fall back to defaults and may be left out by
     * implementations.
     */
    val userDomainRules: DomainRules get() = DomainRules.OFF
    val domainResolver: DomainResolver get() = DomainResolver.None

    /**
     * A SharedFlow delivers only emissions made while a collector is subscribed, beyond any replay
     * it was built with, so signals sent earlier can be missed.
     */
    val reconnectSignals: SharedFlow<String>
    val isDebugBuild: Boolean
    val ownAppId: String
    val freeTierEnabled: Boolean
    /** Whether a free connect must be preceded by an ad; false by default. */
    val freeConnectRequiresAd: Boolean get() = false
    /** Problem-report submission; [ProblemReportGateway.None] by default. */
    val problemReports: ProblemReportGateway get() = ProblemReportGateway.None
}
