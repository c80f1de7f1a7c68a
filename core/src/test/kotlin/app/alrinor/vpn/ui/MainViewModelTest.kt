/*
 * Drives MainViewModel end to end. Each Device's repositories call, through ApiFactory, the HTTP
 * backend that start() launches, while the two tunnel controllers, the preferences and the
 * platform hooks are in-memory objects that tests inspect directly. A test calls view-model
 * actions and then blocks in await until `state` matches, with a 20 s timeout. After that it
 * checks the backend session, the secure store, the preferences and the Tunnel objects.
 * Tunnel-permission requests are answered by a collector in `collectors` that calls
 * connectSelected. stop tears down the per-test scope, the single-thread main dispatcher and the
 * backend.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.ads.AdRewardRepository
import app.alrinor.vpn.ads.RewardedAdGateway
import app.alrinor.vpn.api.ApiFactory
import app.alrinor.vpn.api.MemorySecureStore
import app.alrinor.vpn.auth.AuthRepository
import app.alrinor.vpn.auth.SignInSessionCloser
import app.alrinor.vpn.net.DomainResolver
import app.alrinor.vpn.billing.BillingRepository
import app.alrinor.vpn.devices.DeviceRepository
import app.alrinor.vpn.push.PushRepository
import app.alrinor.vpn.push.PushTokenProvider
import app.alrinor.vpn.referral.ReferralRepository
import app.alrinor.vpn.split.InstalledApp
import app.alrinor.vpn.split.InstalledAppsProvider
import app.alrinor.vpn.split.DomainRules
import app.alrinor.vpn.split.SplitDefaultsGateway
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.storage.SecureStoreContract
import app.alrinor.vpn.stubs.start
import app.alrinor.vpn.support.ProblemReport
import app.alrinor.vpn.support.ProblemReportOutcome
import app.alrinor.vpn.support.ProblemReportRepository
import app.alrinor.vpn.tunnel.EgressProbe
import app.alrinor.vpn.tunnel.LocalNetworkLinks
import app.alrinor.vpn.tunnel.LocalNetworkRoutes
import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.tunnel.TunnelKeyPair
import app.alrinor.vpn.tunnel.TunnelStats
import app.alrinor.vpn.update.ApkInstaller
import app.alrinor.vpn.update.ApkInstallMeta
import app.alrinor.vpn.update.InstallOutcome
import app.alrinor.vpn.update.UpdateGateway
import app.alrinor.vpn.vpn.VpnGateway
import app.alrinor.vpn.vpn.VpnRepository
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Base64
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The view model as the program drives it, with the real repositories over the API client against
 * the backend stand-in. The tunnel engines, the egress probe and the preferences file belong to
 * the desktop program, so stand-ins take their place here.
 */
class MainViewModelTest {
    /**
     * JUnit Jupiter creates a new instance for each test method by default, so each test gets its
     * own backend, with its own accounts and data directory.
     */
    private val stub = start()
    /**
     * A single-thread executor serves as the view model's main dispatcher, so state updates run
     * one at a time, as on a UI thread. It is closed in stop.
     */
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Holds the event collectors that tests launch. Cancelling it in stop ends their endless
     * collect loops.
     */
    private val collectors = CoroutineScope(Dispatchers.Default)
    private val models = mutableListOf<MainViewModel>()

    @AfterEach
    fun stop() {
        // Collectors are cancelled first, so no permission handler starts a connect after the
        // dispatcher is closed and the backend is stopped.
        collectors.cancel()
        main.close()
        stub.stop()
    }

    /** A tunnel engine that comes up at once, or refuses to start when [broken]. */
    class Tunnel(var broken: Boolean = false) : TunnelController {
        @Volatile var running = false
        /**
         * Records every config text passed to start, in call order. Tests compare the last entry
         * with the config the view model stored.
         */
        val configs = mutableListOf<String>()
        var mode: RoutingMode? = null
        var bypass: List<LocalNetworkRoutes.Cidr> = emptyList()
        var localNetwork = false
        override fun setRoutingMode(mode: RoutingMode) { this.mode = mode }
        override fun setDomainBypassRoutes(routes: List<LocalNetworkRoutes.Cidr>) { bypass = routes }
        override fun setLocalNetworkAccess(enabled: Boolean) { localNetwork = enabled }
        /**
         * Deterministic keys: 32 bytes all set to 1 or to 2, Base64-encoded.
         */
        override fun generateKeyPair() = TunnelKeyPair(key(1), key(2))
        override fun start(configText: String, split: SplitTunnelConfig) {
            // The throw comes before any config is recorded or `running` is set, so a broken
            // engine is left with empty configs and running = false. The fallback test relies on
            // this state.
            if (broken) throw UnsupportedOperationException("engine missing")
            configs += configText
            running = true
        }
        override fun stop() { running = false }
        override fun isActive() = running
        /**
         * Reports fixed traffic counters and the current time only while the engine is running;
         * otherwise it returns null.
         */
        override fun stats() = if (running) TunnelStats(10, 10, System.currentTimeMillis(), true) else null
        private fun key(seed: Int) = Base64.getEncoder().encodeToString(ByteArray(32) { seed.toByte() })
    }

    /**
     * One app install: its secure store, its preferences and its two engines. It is inner so it
     * can reach `stub` and `main`. Passing an existing store or prefs lets two view models, or two
     * devices, share or separate state.
     */
    inner class Device(
        val store: SecureStoreContract = MemorySecureStore(),
        val prefs: MemoryPreferences = MemoryPreferences(),
        val awg: Tunnel = Tunnel(),
        val xray: Tunnel = Tunnel(),
    ) {
        /**
         * The client targets the test backend with debug off and no certificate pins. Because it
         * is built over `store`, it uses this device's identity and tokens.
         */
        val api = ApiFactory(stub.baseUrl, store, isDebug = false, certificatePins = emptyMap()).api
        val auth = AuthRepository(api, store)
        val vpn = VpnRepository(api, store)
        /**
         * Read by the ProblemReportRepository lambda each time a report is sent, so assigning it
         * later changes the next report. While it is null, the outcome is NO_LOG.
         */
        var report: ProblemReport? = null

        /**
         * vpnGateway lets a test wrap the VpnRepository (flaky, counting) while the view model
         * keeps every other real repository. Each call builds fresh billing, device, referral,
         * push and report repositories over the same api.
         */
        fun deps(vpnGateway: VpnGateway = vpn) = object : MainDependencies {
            override val secureStore = store
            override val preferences = prefs
            override val authRepository = auth
            override val vpnRepository = vpnGateway
            override val billingRepository = BillingRepository(api)
            override val deviceRepository = DeviceRepository(api)
            override val referralRepository = ReferralRepository(api)
            override val pushRepository = PushRepository(api, store)
            override val pushTokenProvider = object : PushTokenProvider { override suspend fun currentToken() = "" }
            override val rewardedAds = object : RewardedAdGateway {
                override suspend fun initialize(userId: String) = Unit
                override fun isAvailable() = false
                override suspend fun showRewardedAd() = false
            }
            override val awgTunnelController = awg
            override val xrayTunnelController = xray
            override val signInSessionCloser = SignInSessionCloser.None
            // Egress always succeeds, so the egress monitor never sees a lost connection in these
            // tests.
            override val egressProbe = object : EgressProbe { override suspend fun hasEgress() = true }
            override val installedApps = object : InstalledAppsProvider {
                override suspend fun launchableApps() = emptyList<InstalledApp>()
                override suspend fun retainInstalled(packages: Set<String>) = packages
            }
            override val splitDefaults = SplitDefaultsGateway.None
            override val updateRepository = object : UpdateGateway { override suspend fun checkForUpdate() = error("no update channel here") }
            override val apkInstaller = object : ApkInstaller {
                override val isSelfInstallSupported = false
                override val isInstallPermissionGranted = false
                override suspend fun downloadAndInstall(meta: ApkInstallMeta, onProgress: (Float) -> Unit) = InstallOutcome.Failed("none")
            }
            override val adRewardRepository = AdRewardRepository(api)
            override val russiaDirectIps = emptyList<String>()
            override val reconnectSignals = MutableSharedFlow<String>()
            override val isDebugBuild = false
            override val ownAppId = "app.alrinor.vpn.test"
            override val freeTierEnabled = true
            override val problemReports = ProblemReportRepository(api) { report }
            // A getter, not a stored value: each access rebuilds DomainRules from the current
            // bypassDomains. A domain persisted by addBypassDomain is therefore seen at connect
            // time.
            override val userDomainRules get() = DomainRules(prefs.bypassDomains.value)
            override val localNetworkLinks = LocalNetworkLinks { listOf(LocalNetworkRoutes.Cidr("10.20.30.4", 24)) }
            override val domainResolver = object : DomainResolver {
                // Each domain resolves to one address whose last octet is the length of its name.
                // For example, "example.com" has 11 characters and gives 198.51.100.11.
                override suspend fun resolve(domains: Set<String>) = domains.associateWith { listOf("198.51.100.${it.length}") }
            }
        }

        /**
         * Zero timer, egress and network-poll intervals, plus an injectable clock, let the
         * throttling test move time by hand.
         */
        fun model(vpnGateway: VpnGateway = vpn, clock: () -> Long = { System.currentTimeMillis() }) = MainViewModel(
            deps(vpnGateway), MainDispatchers(main = main, io = Dispatchers.IO),
            timerTickMillis = 0, egressMonitorIntervalMillis = 0, networkPollIntervalMillis = 0, timeSource = clock,
        ).also { models += it }

        /** Registers and verifies an e-mail on this device's account, which makes it identified. */
        suspend fun identify(email: String) {
            auth.registerEmail(email, "Str0ng-pass!")
            // Uses the last code the backend issued for this e-mail. The !! fails the test if no
            // code was sent.
            auth.verifyEmail(email, stub.lastCode(email)!!)
        }
    }

    /**
     * Returns the first state, current or later, that matches. If none matches within 20 s, it
     * throws TimeoutCancellationException and the test fails.
     */
    private suspend fun MainViewModel.await(what: (UiState) -> Boolean): UiState =
        withTimeout(20_000) { state.first(what) }

    /**
     * READY with a non-empty server list marks the end of the initial load, so actions after this
     * see servers and account data.
     */
    private suspend fun MainViewModel.ready(): MainViewModel = apply { await { it.status == StatusKey.READY && it.servers.isNotEmpty() } }

    /** Answers the tunnel-permission request the way the desktop's event collector does. */
    private fun MainViewModel.grantPermissions() = collectors.launch(start = CoroutineStart.UNDISPATCHED) {
        events.filterIsInstance<MainViewModel.Event.RequestTunnelPermission>().collect { connectSelected() }
    }

    /**
     * Waits for either terminal outcome, so a failed connect ends the wait at once instead of
     * running into the timeout. The caller checks which status it got.
     */
    private suspend fun MainViewModel.connectTo(serverId: String): UiState {
        selectServer(serverId)
        requestConnect()
        return await { it.status == StatusKey.CONNECTED || it.status == StatusKey.CONNECT_FAILED }
    }

    @Test
    fun `connect goes through the disclosure, the backend and the tunnel, and disconnect undoes it`() = runBlocking {
        val device = Device()
        val vm = device.model().ready()
        vm.grantPermissions()
        vm.selectServer("fi-1")
        vm.requestConnect()
        assertTrue(vm.await { it.vpnDisclosureVisible }.vpnDisclosureVisible)
        vm.acceptVpnDisclosure()
        val up = vm.await { it.status == StatusKey.CONNECTED || it.status == StatusKey.CONNECT_FAILED }
        assertEquals(StatusKey.CONNECTED, up.status)
        assertTrue(up.connected && !up.connecting && device.awg.running)
        assertEquals(up.activeSessionId, device.vpn.activeSession().session?.sessionId)
        // The config the engine was started with is the one persisted, which the restart test
        // later reuses.
        assertEquals(device.awg.configs.last(), device.store.readTunnelConfig())
        assertEquals(listOf("fi-1"), device.prefs.recentServerIds.value)

        vm.disconnect()
        val down = vm.await { it.status == StatusKey.DISCONNECTED }
        assertFalse(down.connected || device.awg.running)
        // Disconnect both ends the backend session and clears the stored session id.
        assertNull(device.vpn.activeSession().session)
        assertNull(device.store.readSessionId())
    }

    @Test
    fun `an AWG engine that cannot start falls back to Xray on the same node`() = runBlocking {
        val device = Device(awg = Tunnel(broken = true))
        device.prefs.vpnDisclosureAcceptedAt.value = 1L
        val vm = device.model().ready()
        vm.grantPermissions()
        assertEquals(StatusKey.CONNECTED, vm.connectTo("fi-1").status)
        assertTrue(device.xray.running && !device.awg.running)
        assertEquals("fi-1", device.vpn.activeSession().session?.serverId)
        assertEquals(device.xray.configs.last(), device.store.readTunnelConfig())
    }

    @Test
    fun `an I-O failure of the connect call is retried with the same idempotency key`() = runBlocking {
        val device = Device()
        device.prefs.vpnDisclosureAcceptedAt.value = 1L
        val keys = mutableListOf<String?>()
        // Every call is delegated to the real repository through `by` except connect. connect
        // records the key, and only its first call throws IOException before reaching the backend.
        // Two recorded calls with a single distinct key show the retry reused the key.
        val flaky = object : VpnGateway by device.vpn {
            override suspend fun connect(serverId: String, protocol: String, publicKey: String?, idempotencyKey: String?, previousSessionId: String?) =
                keys.add(idempotencyKey).let {
                    if (keys.size == 1) throw IOException("connection reset")
                    device.vpn.connect(serverId, protocol, publicKey, idempotencyKey, previousSessionId)
                }
        }
        val vm = device.model(flaky).ready()
        vm.grantPermissions()
        assertEquals(StatusKey.CONNECTED, vm.connectTo("fi-1").status)
        assertEquals(2, keys.size)
        assertEquals(1, keys.distinct().size)
    }

    @Test
    fun `a new view model finds the stored live session and brings its tunnel back up`() = runBlocking {
        val device = Device()
        device.prefs.vpnDisclosureAcceptedAt.value = 1L
        val first = device.model().ready()
        first.grantPermissions()
        val session = first.connectTo("fi-1").activeSessionId
        // Simulates the process going away: the engine stops and its history is cleared, but the
        // store and prefs survive for the next model on the same Device.
        device.awg.stop()
        device.awg.configs.clear()

        val restarted = device.model()
        val restored = restarted.await { it.connected && it.status == StatusKey.CONNECTED }
        assertEquals(session, restored.activeSessionId)
        // Each state emission acts as a poll point until the engine reports running again.
        restarted.await { device.awg.running }
        // Exactly one start, and it used the stored config, so the tunnel was restored rather than
        // freshly negotiated.
        assertEquals(listOf(device.store.readTunnelConfig()), device.awg.configs)
    }

    @Test
    fun `automatic refreshes are throttled for 15 seconds, manual ones are not`() = runBlocking {
        val device = Device()
        // The view model's clock. Time moves only when the test changes `now`.
        var now = 100_000L
        var rounds = 0
        val counting = object : VpnGateway by device.vpn {
            override suspend fun servers() = device.vpn.servers().also { rounds++ }
        }
        val vm = device.model(counting) { now }.ready()
        // Waits until at least n server fetches have happened and no refresh is in flight.
        suspend fun settled(n: Int) = withTimeout(20_000) { while (rounds < n || vm.state.value.refreshing) delay(20) }
        // The initial load is fetch 1. The automatic refresh at the same instant still runs (fetch
        // 2), so the load does not open a throttle window.
        settled(1)
        vm.refresh(auto = true); settled(2)
        now += 14_000
        // The skipped refresh has nothing to wait for, so a short fixed delay gives it time to
        // show whether it fetched.
        vm.refresh(auto = true); delay(300)
        assertEquals(2, rounds)
        vm.refresh(); settled(3)
        now += 2_000
        // At 116_000, 16 s after the automatic refresh at 100_000, the next one runs even though a
        // manual one ran 2 s earlier. As asserted, the window counts from automatic refreshes
        // only.
        vm.refresh(auto = true); settled(4)
        assertEquals(4, rounds)
    }

    @Test
    fun `a location picked while connected moves the live session to that node`() = runBlocking {
        val device = Device()
        device.prefs.vpnDisclosureAcceptedAt.value = 1L
        val vm = device.model().ready()
        vm.grantPermissions()
        val before = vm.connectTo("fi-1").activeSessionId
        vm.onLocationChanged("de-1")
        // Checked right away: the selection changes at once, while the session move completes
        // asynchronously.
        assertEquals("de-1", vm.state.value.selectedServerId)
        val moved = vm.await { it.connected && it.activeSessionId != before }
        assertEquals("de-1", device.vpn.activeSession().session?.serverId)
        assertEquals(moved.activeSessionId, device.store.readSessionId())
        assertEquals("de-1", device.prefs.selectedServerId.value)
        // Recent servers are kept newest first. The wait is needed because the preference is
        // written after the move.
        assertEquals(listOf("de-1", "fi-1"), withTimeout(5_000) { device.prefs.recentServerIds.first { "de-1" in it } })
    }

    @Test
    fun `a connect cancelled while its tunnel comes up ends disconnected with no error and no tunnel`() = runBlocking {
        val device = Device()
        device.prefs.vpnDisclosureAcceptedAt.value = 1L
        val vm = device.model().ready()
        vm.grantPermissions()
        vm.selectServer("fi-1")
        vm.requestConnect()
        // Cancelling only once the engine runs tests the window between tunnel start and
        // CONNECTED.
        withTimeout(20_000) { while (!device.awg.running) delay(10) }
        vm.cancelConnect()
        val down = vm.await { !it.connecting }
        assertEquals(StatusKey.DISCONNECTED, down.status)
        assertNull(down.error)
        // The attempt's tunnel goes down just after the state reads disconnected.
        withTimeout(5_000) { while (device.awg.running) delay(10) }
    }

    @Test
    fun `smart routing, the bypass domains and the saved local network access reach the AWG engine, a switch applies live`() = runBlocking {
        val device = Device()
        device.prefs.vpnDisclosureAcceptedAt.value = 1L
        device.prefs.localNetworkAccessEnabled.value = true
        val vm = device.model().ready()
        vm.grantPermissions()
        vm.selectRoutingMode(RoutingMode.SMART)
        vm.addBypassDomain("example.com")
        // userDomainRules reads prefs, so the domain must be persisted before connecting for it to
        // reach the engine.
        withTimeout(5_000) { device.prefs.bypassDomains.first { it.isNotEmpty() } }
        val before = vm.connectTo("fi-1").activeSessionId
        assertEquals(RoutingMode.SMART, device.awg.mode)
        assertEquals(listOf("198.51.100.11/32"), device.awg.bypass.map { it.toString() })
        assertTrue(device.awg.localNetwork)

        // Toggling while connected reconnects, seen as a new session id, and passes false to the
        // engine.
        vm.setLocalNetworkAccess(false)
        vm.await { it.connected && it.activeSessionId != before }
        assertFalse(device.awg.localNetwork)
    }

    @Test
    fun `with local network access the link networks stay out of the Xray tunnel, switched off they are captured`() = runBlocking {
        val device = Device()
        device.prefs.vpnDisclosureAcceptedAt.value = 1L
        device.prefs.localNetworkAccessEnabled.value = true
        val vm = device.model().ready()
        vm.grantPermissions()
        // se-1 connects through the Xray engine here, so the config text lands in xray.configs.
        val before = vm.connectTo("se-1").activeSessionId
        assertTrue("\"route_exclude_address\": [\"10.20.30.0/24\", \"192.168.0.0/16\"" in device.xray.configs.last())

        vm.setLocalNetworkAccess(false)
        vm.await { it.connected && it.activeSessionId != before }
        val config = device.xray.configs.last()
        assertTrue("\"route_address\": [\"0.0.0.0/0\", \"10.20.30.0/25\", \"10.20.30.128/25\"]" in config)
        assertFalse("route_exclude_address" in config)
    }

    @Test
    fun `auto-connect connects at start once the trial makes the account premium`() = runBlocking {
        val device = Device()
        device.prefs.vpnDisclosureAcceptedAt.value = 1L
        // Auto-connect is enabled, and the account is identified and put on trial through a
        // separate BillingRepository before the model exists. The model's first load therefore
        // already sees a premium account.
        device.prefs.autoConnectEnabled.value = true
        device.identify("trial@example.test")
        BillingRepository(device.api).startTrial()
        val vm = device.model()
        vm.grantPermissions()
        assertEquals(StatusKey.CONNECTED, vm.await { it.status == StatusKey.CONNECTED || it.status == StatusKey.CONNECT_FAILED }.status)
        assertTrue(device.awg.running)
    }

    @Test
    fun `a checkout needs an identified account, opens the payment page and can be cancelled`() = runBlocking {
        val device = Device()
        val vm = device.model().ready()
        // A fresh device starts as an anonymous account.
        vm.await { !it.accountIdentified }
        // Subscribed before buying so the SignInRequired event is not missed.
        val signIn = collectors.async(start = CoroutineStart.UNDISPATCHED) { vm.events.filterIsInstance<MainViewModel.Event.SignInRequired>().first() }
        vm.buyPremiumPlan("premium_3_1m", 1)
        withTimeout(5_000) { signIn.await() }

        device.identify("buyer@example.test")
        // The e-mail was verified outside the view model, so a refresh is needed for it to see the
        // identified account.
        vm.refresh()
        vm.await { it.accountIdentified }
        val opened = collectors.async(start = CoroutineStart.UNDISPATCHED) { vm.events.filterIsInstance<MainViewModel.Event.OpenUrl>().first() }
        vm.buyPremiumPlan("premium_3_1m", 1)
        val pending = vm.await { it.checkout != null }
        assertEquals(StatusKey.PAYMENT_PENDING, pending.status)
        assertTrue(pending.checkout!!.paymentUrl.endsWith("/stub/pay/" + pending.checkout!!.linkCode))
        assertEquals(pending.checkout!!.paymentUrl, withTimeout(5_000) { opened.await() }.url)
        vm.cancelCheckout()
        // Cancelling clears the checkout and returns the status to READY.
        assertEquals(StatusKey.READY, vm.await { it.checkout == null }.status)
    }

    @Test
    fun `a promo code that the quote does not apply shows an error and is not kept, a known one is`() = runBlocking {
        val device = Device()
        val vm = device.model().ready()
        vm.applyClaimedPromoCode("bogus1")
        val refused = vm.await { it.premiumError != null && it.planQuotes.isNotEmpty() }
        assertEquals(ErrorKey.PROMO_CODE_REFUSED, refused.premiumError)
        // A refused code is neither shown nor persisted, and no quote carries a discount.
        assertNull(refused.claimedPromoCode)
        assertNull(device.prefs.claimedReferralCode.value)
        assertTrue(refused.planQuotes.values.all { it.discountRub == 0.0 })

        vm.applyClaimedPromoCode("welcome10")
        val applied = vm.await { it.premiumError == null && it.planQuotes.values.all { q -> q.discountRub > 0 } }
        // The typed code is kept in upper case, both in state and in prefs.
        assertEquals("WELCOME10", applied.claimedPromoCode)
        assertEquals("WELCOME10", device.prefs.claimedReferralCode.value)
    }

    @Test
    fun `the referral banner shows on a fresh account, and once dismissed it stays hidden after a restart`() = runBlocking {
        val device = Device()
        val vm = device.model().ready()
        vm.await { it.referralBannerVisible }
        vm.dismissReferralBanner()
        // The next model reads the count from the same prefs, so the test waits until the
        // dismissal is written.
        withTimeout(5_000) { device.prefs.referralBannerDismissCount.first { it == 1 } }
        assertFalse(device.model().ready().state.value.referralBannerVisible)
    }

    @Test
    fun `another device of the account can be revoked, this one cannot`() = runBlocking {
        val device = Device()
        device.identify("owner@example.test")
        // A second install on the same account. Its own store reports a fixed device id and
        // delegates everything else to a fresh MemorySecureStore, so the backend sees a distinct
        // device.
        val other = Device(store = object : SecureStoreContract by MemorySecureStore() {
            override fun getOrCreateDeviceId() = "dev-test-2"
        })
        other.auth.loginEmail("owner@example.test", "Str0ng-pass!")
        val vm = device.model().ready()
        vm.loadDevices()
        val rows = vm.await { it.devices?.view != null }.devices!!.view!!.rows
        assertEquals(2, rows.size)
        // Each single() call also asserts that exactly one row is current and one is not.
        val (mine, theirs) = rows.partition { it.isCurrent }
        vm.askRevokeDevice(mine.single().id)
        // Read without waiting: askRevokeDevice sets the refusal for the current device before it
        // returns.
        assertEquals(ErrorKey.DEVICE_REVOKE_CURRENT, vm.state.value.devices?.error)
        vm.askRevokeDevice(theirs.single().id)
        assertEquals(theirs.single(), vm.state.value.devices?.confirm)
        vm.revokeDevice(theirs.single().id)
        val after = vm.await { it.devices?.view?.rows?.size == 1 }
        assertEquals(mine.single().id, after.devices!!.view!!.rows.single().id)
    }

    @Test
    fun `a problem report arrives as ProblemReported, and without a log as NO_LOG`() = runBlocking {
        val device = Device()
        val vm = device.model().ready()
        // Subscribes before calling sendReport so the ProblemReported event is not missed.
        suspend fun send(): ProblemReportOutcome {
            val reported = collectors.async(start = CoroutineStart.UNDISPATCHED) {
                vm.events.filterIsInstance<MainViewModel.Event.ProblemReported>().first()
            }
            vm.sendReport()
            return withTimeout(20_000) { reported.await() }.outcome
        }
        assertEquals(ProblemReportOutcome.NO_LOG, send())
        // A report whose log part is the gzip of the text "line".
        device.report = ProblemReport("header", "app.log.gz", ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write("line".toByteArray()) } }.toByteArray())
        assertEquals(ProblemReportOutcome.SENT, send())
        assertFalse(vm.state.value.reportingProblem)
        // The backend saves uploads under diagnostics in its data directory, keeping the
        // attachment's name at the end of the file name.
        assertTrue(stub.dataDir.resolve("diagnostics").listFiles()!!.any { it.name.endsWith("app.log.gz") })
    }
}
