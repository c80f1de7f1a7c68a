/*
 * Builds the whole desktop object graph once, at construction, by reading settings from the
 * environment and layering the API factory, repositories and tunnel controllers over one shared
 * OkHttpClient. Platform pieces are chosen by `when` over DesktopPlatform.current, one branch per
 * OS: the package installer, tunnel address provider, local network links and VPN conflict probe.
 * One TunnelControlClient is shared by both tunnel controllers, the kill switch, auto-update and
 * the update installer, and preferences feeds the kill switch, auto-update, domain rules and the
 * crash report gate. Kotlin initializes properties top to bottom, so each field may only use those
 * declared above it; signInSessionCloser, for example, needs vpnRepository and both controllers
 * built first.
 */
package app.alrinor.vpn.desktop.di

import app.alrinor.vpn.ads.AdRewardRepository
import app.alrinor.vpn.ads.RewardedAdGateway
import app.alrinor.vpn.api.ApiFactory
import app.alrinor.vpn.auth.AuthRepository
import app.alrinor.vpn.auth.DefaultSignInSessionCloser
import app.alrinor.vpn.auth.DeviceInfo
import app.alrinor.vpn.billing.BillingRepository
import app.alrinor.vpn.desktop.CrashReports
import app.alrinor.vpn.desktop.DesktopBuildConfig
import app.alrinor.vpn.desktop.DesktopDiagnostics
import app.alrinor.vpn.desktop.DesktopPaths
import app.alrinor.vpn.desktop.DesktopPlatform
import app.alrinor.vpn.desktop.auth.GoogleLoopbackSignIn
import app.alrinor.vpn.desktop.auth.YandexLoopbackSignIn
import app.alrinor.vpn.desktop.net.ApiDirectPath
import app.alrinor.vpn.desktop.net.DesktopDomainResolver
import app.alrinor.vpn.desktop.net.DesktopNetworkMonitor
import app.alrinor.vpn.desktop.net.SocketEndpointProbe
import app.alrinor.vpn.desktop.push.DesktopPushProvider
import app.alrinor.vpn.desktop.service.KillSwitchSetting
import app.alrinor.vpn.desktop.service.TunnelControlClient
import app.alrinor.vpn.desktop.split.NoopInstalledAppsProvider
import app.alrinor.vpn.desktop.storage.DesktopSecureStore
import app.alrinor.vpn.desktop.storage.FileDevicePreferences
import app.alrinor.vpn.desktop.tunnel.ClientTunnelController
import app.alrinor.vpn.desktop.tunnel.LinuxLocalNetwork
import app.alrinor.vpn.desktop.tunnel.LinuxTunAddressProvider
import app.alrinor.vpn.desktop.tunnel.LinuxVpnConflictProbe
import app.alrinor.vpn.desktop.tunnel.MacOsLocalNetwork
import app.alrinor.vpn.desktop.tunnel.MacOsTunAddressProvider
import app.alrinor.vpn.desktop.tunnel.MacOsVpnConflictProbe
import app.alrinor.vpn.desktop.tunnel.RuBypassList
import app.alrinor.vpn.desktop.tunnel.WindowsLocalNetwork
import app.alrinor.vpn.desktop.tunnel.WindowsTunAddressProvider
import app.alrinor.vpn.desktop.tunnel.WindowsVpnConflictProbe
import app.alrinor.vpn.desktop.update.AutoUpdateSetting
import app.alrinor.vpn.desktop.update.LinuxPackageInstaller
import app.alrinor.vpn.desktop.update.MacOsPackageInstaller
import app.alrinor.vpn.desktop.update.ServiceUpdateInstaller
import app.alrinor.vpn.desktop.update.WindowsMsiInstaller
import app.alrinor.vpn.devices.DeviceRepository
import app.alrinor.vpn.net.DomainResolver
import app.alrinor.vpn.net.EndpointProbe
import app.alrinor.vpn.net.NetworkMonitor
import app.alrinor.vpn.net.VpnConflictProbe
import app.alrinor.vpn.push.PushRepository
import app.alrinor.vpn.referral.ReferralRepository
import app.alrinor.vpn.split.DomainRules
import app.alrinor.vpn.split.SplitDefaultsRepository
import app.alrinor.vpn.support.ProblemReportGateway
import app.alrinor.vpn.support.ProblemReportRepository
import app.alrinor.vpn.tunnel.EgressProbe
import app.alrinor.vpn.tunnel.LocalNetworkLinks
import app.alrinor.vpn.tunnel.RussiaRoutes
import app.alrinor.vpn.tunnel.TcpEgressProbe
import app.alrinor.vpn.tunnel.TunAddressProvider
import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.ui.MainDependencies
import app.alrinor.vpn.update.ApkInstaller
import app.alrinor.vpn.update.UpdateRepository
import app.alrinor.vpn.update.UpdateStatus
import app.alrinor.vpn.vpn.VpnRepository
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.OkHttpClient

/**
 * The desktop composition root: builds the API client, the repositories, the
 * service-backed tunnel controllers and the desktop settings once, and hands
 * them to the view models as [MainDependencies].
 *
 * Settings come from the environment, like `ALRINOR_API_BASE_URL`:
 * `ALRINOR_GOOGLE_CLIENT_ID` / `ALRINOR_GOOGLE_CLIENT_SECRET` and
 * `ALRINOR_YANDEX_CLIENT_ID` (empty: that sign-in is not offered), their endpoints
 * `ALRINOR_GOOGLE_AUTHORIZE_URL`, `ALRINOR_GOOGLE_TOKEN_URL` and `ALRINOR_YANDEX_AUTHORIZE_URL`
 * (default: the providers' own),
 * `ALRINOR_DIRECT_DNS` and `ALRINOR_EGRESS_HOSTS` (comma-separated addresses
 * in place of the built-in public resolvers and egress probe hosts).
 */
class DesktopAppContainer : MainDependencies {

    /**
     * setting treats blank like unset, so an empty ALRINOR_API_BASE_URL also falls back to the
     * production URL.
     */
    private val apiBaseUrl = setting("ALRINOR_API_BASE_URL") ?: PRODUCTION_API_BASE_URL

    /** Lets API calls bind past the kill switch while it is open (Windows and Linux). */
    private val apiDirectPath = ApiDirectPath(
        findLocalAddress = if (DesktopPlatform.isLinux) ApiDirectPath::linuxPhysicalIpv4 else ApiDirectPath::physicalIpv4,
        dnsServers = list("ALRINOR_DIRECT_DNS") ?: ApiDirectPath.DIRECT_DNS_SERVERS,
    )

    /** Every API client derives from this one, so they share its DNS, sockets and connection pool. */
    private val baseClient = OkHttpClient.Builder()
        .dns(apiDirectPath.dns)
        .socketFactory(apiDirectPath.socketFactory)
        .build()
        // Pooled connections were bound the old way: drop them when the path opens or closes.
        .also { client -> apiDirectPath.onPathChanged = { client.connectionPool.evictAll() } }

    /**
     * A single instance, handed to both tunnel controllers, the kill switch, auto-update and the
     * service update installer below, so all of them reach the service through the same client
     * object.
     */
    private val control = TunnelControlClient()

    /**
     * Null when os.name is missing or blank, so a blank name is never sent as the device model.
     */
    val deviceModel: String? = System.getProperty("os.name")?.takeIf { it.isNotBlank() }

    override val secureStore = DesktopSecureStore(DesktopPaths.appDataDir)
    /**
     * Must be built before killSwitch, autoUpdate, userDomainRules and the crash report hook in
     * init, which all read it.
     */
    override val preferences = FileDevicePreferences(File(DesktopPaths.appDataDir, "preferences.properties"))

    private val deviceInfo = DeviceInfo(
        platform = DesktopPlatform.appPlatform,
        model = deviceModel,
        osVersion = System.getProperty("os.version"),
        appVersion = DesktopBuildConfig.VERSION_NAME,
    )

    /**
     * isDebugBuild is read here before its declaration further down; this works only because it is
     * a getter with no backing field, so it never returns an uninitialized value.
     */
    private val apiFactory = ApiFactory(apiBaseUrl, secureStore, isDebugBuild, deviceInfo, baseClient = baseClient)
    private val api = apiFactory.api

    /** The downloads of update packages. */
    val updateHttpClient: OkHttpClient = apiFactory.updateHttpClient

    /**
     * The two controllers differ only in the tunnel kind string; both must exist before
     * signInSessionCloser, which takes them.
     */
    override val awgTunnelController: TunnelController = ClientTunnelController("awg", control)
    override val xrayTunnelController: TunnelController = ClientTunnelController("xray", control)

    override val vpnRepository = VpnRepository(api, secureStore)
    override val signInSessionCloser =
        DefaultSignInSessionCloser(vpnRepository, secureStore, awgTunnelController, xrayTunnelController)
    /**
     * The closer is passed as a lambda, so AuthRepository fetches it on demand; it is already
     * built by this point.
     */
    override val authRepository = AuthRepository(api, secureStore, deviceInfo) { signInSessionCloser }
    override val billingRepository = BillingRepository(api)
    override val deviceRepository = DeviceRepository(api)
    override val referralRepository = ReferralRepository(api)
    /**
     * The language lambda calls Locale.getDefault() each time it runs, so a later change of the
     * default locale is picked up.
     */
    override val pushRepository = PushRepository(api, secureStore, DesktopPlatform.updatePlatform) { Locale.getDefault().language }
    override val pushTokenProvider = DesktopPushProvider()
    override val rewardedAds: RewardedAdGateway = NoRewardedAds
    override val adRewardRepository = AdRewardRepository(api)
    /**
     * Split defaults and updates go through updateApi, not the main api used by the repositories
     * above.
     */
    override val splitDefaults = SplitDefaultsRepository(apiFactory.updateApi)
    override val installedApps = NoopInstalledAppsProvider()
    /**
     * The same download page serves as both the listing URL and the fallback download URL.
     */
    override val updateRepository = UpdateRepository(
        api = apiFactory.updateApi,
        channel = UPDATE_CHANNEL,
        currentVersionCode = DesktopBuildConfig.VERSION_CODE,
        playListingUrl = DOWNLOAD_PAGE,
        fallbackDownloadUrl = DOWNLOAD_PAGE,
        platform = DesktopPlatform.updatePlatform,
    )
    /**
     * Diagnostics are gathered by the lambda for each report, not once at startup.
     */
    override val problemReports: ProblemReportGateway = ProblemReportRepository(api) { DesktopDiagnostics.problemReport() }

    /**
     * On macOS apiPath is null; on Windows and Linux the kill switch gets the same apiDirectPath
     * the API client is built on.
     */
    override val killSwitch = KillSwitchSetting(
        preferences,
        control,
        apiPath = apiDirectPath.takeUnless { DesktopPlatform.isMacOs },
    )
    val autoUpdate = AutoUpdateSetting(preferences, control)
    /**
     * These `when` expressions have no else, so they compile only while they cover every Os value;
     * adding an Os entry forces a branch in each of them.
     */
    override val apkInstaller: ApkInstaller = ServiceUpdateInstaller(
        fallback = when (DesktopPlatform.current) {
            // Only the Windows fallback gets updateHttpClient; the Linux and macOS installers take
            // no arguments here.
            DesktopPlatform.Os.WINDOWS -> WindowsMsiInstaller(updateHttpClient)
            DesktopPlatform.Os.LINUX -> LinuxPackageInstaller()
            DesktopPlatform.Os.MACOS -> MacOsPackageInstaller()
        },
        setting = autoUpdate,
        client = control,
    )

    override val networkMonitor: NetworkMonitor = DesktopNetworkMonitor()
    override val tunAddressProvider: TunAddressProvider = when (DesktopPlatform.current) {
        // The address providers and local network links are referenced without a constructor call,
        // while the conflict probes below are constructed here.
        DesktopPlatform.Os.WINDOWS -> WindowsTunAddressProvider
        DesktopPlatform.Os.MACOS -> MacOsTunAddressProvider
        DesktopPlatform.Os.LINUX -> LinuxTunAddressProvider
    }
    override val localNetworkLinks: LocalNetworkLinks = when (DesktopPlatform.current) {
        DesktopPlatform.Os.WINDOWS -> WindowsLocalNetwork
        DesktopPlatform.Os.MACOS -> MacOsLocalNetwork
        DesktopPlatform.Os.LINUX -> LinuxLocalNetwork
    }
    override val vpnConflictProbe: VpnConflictProbe = when (DesktopPlatform.current) {
        DesktopPlatform.Os.WINDOWS -> WindowsVpnConflictProbe()
        DesktopPlatform.Os.MACOS -> MacOsVpnConflictProbe()
        DesktopPlatform.Os.LINUX -> LinuxVpnConflictProbe()
    }
    /** The domains saved on the Domains screen, read at each connect. */
    override val userDomainRules: DomainRules get() = DomainRules(preferences.bypassDomains.value)
    override val domainResolver: DomainResolver = DesktopDomainResolver()
    /**
     * The probe uses the direct-path socket factory, so endpoint checks open sockets the same way
     * API calls do.
     */
    override val endpointProbe: EndpointProbe = SocketEndpointProbe(apiDirectPath.socketFactory)
    /**
     * When ALRINOR_EGRESS_HOSTS is unset, blank or holds only commas and spaces, list returns null
     * and the probe keeps its own default hosts.
     */
    override val egressProbe: EgressProbe =
        list("ALRINOR_EGRESS_HOSTS")?.let { TcpEgressProbe(hosts = it) } ?: TcpEgressProbe()

    /** SMART mode keeps these direct: the private ranges plus the bundled Russian list. */
    override val russiaDirectIps: List<String>
        get() = RussiaRoutes.fromRawLines(RuBypassList.lines().asSequence())
    /**
     * Created with default arguments and exposed only as SharedFlow; nothing in this class emits
     * to it.
     */
    override val reconnectSignals: SharedFlow<String> = MutableSharedFlow()
    /**
     * A getter rather than a stored value, which is what lets apiFactory read it safely during
     * construction.
     */
    override val isDebugBuild: Boolean get() = false
    override val ownAppId: String = "app.alrinor.vpn"
    override val freeTierEnabled: Boolean = true

    /**
     * Taken from the build config, not from the environment like the other sign-in settings.
     */
    val telegramSignInEnabled: Boolean = DesktopBuildConfig.AUTH_TELEGRAM_ENABLED
    /**
     * Google sign-in gets baseClient, so its requests use the same direct-path DNS and socket
     * factory as the API; the Yandex sign-in below is given no HTTP client.
     */
    internal val googleSignIn = GoogleLoopbackSignIn(
        clientId = setting("ALRINOR_GOOGLE_CLIENT_ID").orEmpty(),
        clientSecret = setting("ALRINOR_GOOGLE_CLIENT_SECRET").orEmpty(),
        httpClient = baseClient,
        authorizeUrl = setting("ALRINOR_GOOGLE_AUTHORIZE_URL") ?: GoogleLoopbackSignIn.AUTHORIZE_URL,
        tokenUrl = setting("ALRINOR_GOOGLE_TOKEN_URL") ?: GoogleLoopbackSignIn.TOKEN_URL,
    )
    val yandexSignIn = YandexLoopbackSignIn(
        clientId = setting("ALRINOR_YANDEX_CLIENT_ID").orEmpty(),
        authorizeEndpoint = setting("ALRINOR_YANDEX_AUTHORIZE_URL") ?: YandexLoopbackSignIn.AUTHORIZE_ENDPOINT,
    )

    /**
     * init runs after every property initializer above, so baseClient and preferences exist here.
     * The lambda reads crashReportsEnabled each time it is called, so a toggle takes effect
     * without attaching again.
     */
    init {
        // Crash reports go to the same backend, and only while the user allows it.
        CrashReports.attach(baseClient, apiBaseUrl) { preferences.crashReportsEnabled.value }
    }

    /** Whether the manifest says this build must be updated before it may be used. */
    suspend fun clientUpdateRequired(): Boolean =
        (updateRepository.checkForUpdate().update as? UpdateStatus.Available)?.forced == true

    /** The changelog the manifest gives for this very version, or null when it lists another. */
    suspend fun changelogOfThisVersion(): String? =
        apiFactory.updateApi.appVersion(DesktopPlatform.updatePlatform, UPDATE_CHANNEL)
            .takeIf { it.latestVersionCode == DesktopBuildConfig.VERSION_CODE }
            ?.changelog
            ?.takeIf { it.isNotBlank() }

    /** The desktop shows no ads: rewarded ads are never available. */
    private object NoRewardedAds : RewardedAdGateway {
        /**
         * Does nothing, so any user id is accepted and ignored.
         */
        override suspend fun initialize(userId: String) = Unit
        override fun isAvailable(): Boolean = false
        /**
         * Returns false at once without showing anything.
         */
        override suspend fun showRewardedAd(): Boolean = false
    }

    private companion object {
        const val PRODUCTION_API_BASE_URL = "https://api.vpn-provider.example/"
        const val DOWNLOAD_PAGE = "https://downloads.example/download/"
        /**
         * Shared by updateRepository and changelogOfThisVersion, so both read the manifest of the
         * same channel.
         */
        const val UPDATE_CHANNEL = "direct"

        /**
         * Values are not trimmed: "  " becomes null, but " x " is returned with its spaces.
         */
        fun setting(name: String): String? = System.getenv(name)?.takeIf { it.isNotBlank() }

        /**
         * For "a, ,b," the split gives ["a", " ", "b", ""], which trimming and filtering reduce to
         * ["a", "b"]; ", ," filters down to an empty list and so yields null, the same as unset.
         */
        fun list(name: String): List<String>? =
            setting(name)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
    }
}
