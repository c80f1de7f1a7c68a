package app.alrinor.vpn.ui

import app.alrinor.vpn.ads.AdRewardGateway
import app.alrinor.vpn.ads.RewardedAdGateway
import app.alrinor.vpn.auth.AuthGateway
import app.alrinor.vpn.auth.SignInSessionCloser
import app.alrinor.vpn.billing.BillingGateway
import app.alrinor.vpn.net.NetworkMonitor
import app.alrinor.vpn.net.UnderlayProbe
import app.alrinor.vpn.push.PushGateway
import app.alrinor.vpn.push.PushTokenProvider
import app.alrinor.vpn.referral.ReferralGateway
import app.alrinor.vpn.split.DomainRules
import app.alrinor.vpn.split.InstalledAppsProvider
import app.alrinor.vpn.storage.DevicePreferencesStore
import app.alrinor.vpn.storage.SecureStoreContract
import app.alrinor.vpn.tunnel.EgressProbe
import app.alrinor.vpn.tunnel.RussiaDomains
import app.alrinor.vpn.tunnel.SessionExpiryScheduler
import app.alrinor.vpn.tunnel.TunAddressProvider
import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.update.ApkInstaller
import app.alrinor.vpn.update.UpdateGateway
import app.alrinor.vpn.vpn.VpnGateway

import kotlinx.coroutines.flow.SharedFlow

/**
 * Dependencies of the main UI, collected into one interface.
 */
interface MainDependencies {
    /**
     * Members without a getter body must be supplied by every implementation. The others have
     * defaults that leave the feature off, empty or unknown, so an implementation overrides only
     * what it needs.
     */
    val secureStore: SecureStoreContract
    val preferences: DevicePreferencesStore
    val authRepository: AuthGateway
    val vpnRepository: VpnGateway
    val billingRepository: BillingGateway
    val referralRepository: ReferralGateway
    val pushRepository: PushGateway
    val pushTokenProvider: PushTokenProvider

    /** The rewarded-video gateway. */
    val rewardedAds: RewardedAdGateway

    /** The AmneziaWG tunnel. */
    val awgTunnelController: TunnelController

    /** The Xray tunnel. */
    val xrayTunnelController: TunnelController

    /** Closes the sign-in session left open after a sign-in. */
    val signInSessionCloser: SignInSessionCloser

    /** Session expiry scheduler; default [SessionExpiryScheduler.None]. */
    val sessionExpiry: SessionExpiryScheduler get() = SessionExpiryScheduler.None

    /** Live network change source; default [NetworkMonitor.Unknown]. */
    val networkMonitor: NetworkMonitor get() = NetworkMonitor.Unknown

    /** Whether per-app split tunnelling is written into the config. Default `false`. */
    val perAppSplitInConfig: Boolean get() = false

    /** Picks the tunnel interface address; default [TunAddressProvider.Default]. */
    val tunAddressProvider: TunAddressProvider get() = TunAddressProvider.Default

    /** Whether the Xray tunnel uses the xray-core engine. Default `false`. */
    val useXrayCoreEngine: Boolean get() = false

    /** Optional uTLS fingerprint for the Xray tunnel; null keeps the default. */
    val xrayFingerprintOverride: String? get() = null

    /** Whether the Xray tunnel blocks QUIC (UDP/443). Default `true`. */
    val xrayBlockQuic: Boolean get() = true

    /**
     * Unlike underlayProbe, this has no default and must always be supplied.
     */
    val egressProbe: EgressProbe

    /** Probes the real (un-tunneled) egress; default [UnderlayProbe.Unknown]. */
    val underlayProbe: UnderlayProbe get() = UnderlayProbe.Unknown

    /**
     * Required, with no default.
     */
    val installedApps: InstalledAppsProvider

    /**
     * Required, with no default, as is apkInstaller below.
     */
    val updateRepository: UpdateGateway

    val apkInstaller: ApkInstaller

    /** The ad reward gateway. */
    val adRewardRepository: AdRewardGateway

    /** Russian IP addresses routed outside the tunnel. */
    val russiaDirectIps: List<String>

    /** Russian domains routed outside the tunnel; defaults to [RussiaDomains.EMPTY]. */
    val russiaDirectDomains: RussiaDomains get() = RussiaDomains.EMPTY

    /** User force/exclude domain rules; defaults to [DomainRules.OFF]. */
    val userDomainRules: DomainRules get() = DomainRules.OFF

    /** Hot-flow of reconnect requests. */
    val reconnectSignals: SharedFlow<String>

    /**
     * There is no default here, so each implementation must state its build type explicitly.
     */
    val isDebugBuild: Boolean

    /** This app's own Android package id. */
    val ownAppId: String

    /** Whether the free tier is enabled. */
    val freeTierEnabled: Boolean
}
