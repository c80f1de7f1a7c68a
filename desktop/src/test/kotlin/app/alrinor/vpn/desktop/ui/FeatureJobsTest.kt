/*
 * Runs the desktop feature jobs in a child JVM and checks the lines they print. FeatureJobsTest
 * starts FeatureProbe once for the whole class, with a free port, a backend data dir and an
 * executable launcher script, and keeps the complete output. FeatureProbe starts the backend stub
 * in its own process and signs a user in through the desktop container and MainViewModel. It then
 * runs the jobs one after another, and all of them share one view model and one backend, so each
 * job starts from the state the earlier ones left. Each test only looks for its own OK line.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.desktop.DesktopDiagnostics
import app.alrinor.vpn.desktop.DesktopLocale
import app.alrinor.vpn.desktop.DesktopLogging
import app.alrinor.vpn.desktop.DesktopPaths
import app.alrinor.vpn.desktop.di.DesktopAppContainer
import app.alrinor.vpn.desktop.startup.LaunchAtLogin
import app.alrinor.vpn.desktop.storage.FileDevicePreferences
import app.alrinor.vpn.stubs.BackendStub
import app.alrinor.vpn.stubs.DAY_MS
import app.alrinor.vpn.stubs.PLANS
import app.alrinor.vpn.stubs.Subscription
import app.alrinor.vpn.stubs.start
import app.alrinor.vpn.support.ProblemReportOutcome
import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.ui.AUTO_SERVER_ID
import app.alrinor.vpn.ui.DiscountReason
import app.alrinor.vpn.ui.LocationsPresentation
import app.alrinor.vpn.ui.MainViewModel
import app.alrinor.vpn.ui.PremiumPresentation
import app.alrinor.vpn.ui.SlotRefusal
import app.alrinor.vpn.ui.StatusKey
import app.alrinor.vpn.ui.ThemeMode
import app.alrinor.vpn.ui.UiState
import app.alrinor.vpn.split.DomainRuleError
import java.io.File
import java.net.ServerSocket
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * Runs the locations, premium, device slot, referral, settings and report jobs the way the window does: the
 * desktop container and MainViewModel, signed in by e-mail against the backend stand-in, which runs in this process
 * so that a job may make its subscription paid (tests only).
 * Prints one `JOB <name> OK|FAIL <why>` line a job.
 */
object FeatureProbe {
    /**
     * The account every job acts for. user() finds it in the backend by this address.
     */
    private const val EMAIL = "jobs@example.test"

    /**
     * Waits up to 20 s for the first state that matches what, which may be the current one. A
     * timeout throws and fails the job.
     */
    private suspend fun MainViewModel.await(what: (UiState) -> Boolean): UiState = withTimeout(20_000) { state.first(what) }

    @JvmStatic
    fun main(args: Array<String>) {
        // The args are, in order, the port, the backend data dir and the launcher path.
        val backend = start(port = args[0].toInt(), dataDir = File(args[1]))
        // Points jpackage.app-path at the executable script the test wrote.
        System.setProperty("jpackage.app-path", args[2])
        DesktopLogging.install()
        // A failure outside the jobs is printed, and the JVM ends either way: the backend would keep it up.
        runCatching { runBlocking {
            val container = DesktopAppContainer()
            val vm = MainViewModel(container)
            // Registers and verifies with the code the backend stub recorded, so no mail is
            // involved.
            container.authRepository.registerEmail(EMAIL, "Str0ng-pass!")
            container.authRepository.verifyEmail(EMAIL, backend.lastCode(EMAIL)!!)
            vm.refresh()
            // The jobs start only once servers have loaded and the trial is still available, which
            // the premium job relies on.
            vm.await { it.status == StatusKey.READY && it.servers.isNotEmpty() && it.trialAvailable }
            // A separate scope for event collectors, so they run on other threads while
            // runBlocking waits.
            val events = CoroutineScope(Dispatchers.Default)
            val prefsFile = File(DesktopPaths.appDataDir, "preferences.properties")
            // Settings are written in the background: the file is read anew, as after a restart, until they stand there.
            suspend fun stored(what: suspend (FileDevicePreferences) -> Boolean) = withTimeout(10_000) {
                // A new instance every 50 ms reads the file from scratch, for at most 10 s in
                // total.
                while (!what(FileDevicePreferences(prefsFile))) delay(50)
            }
            // Both helpers lock the backend, as the jobs also do whenever they read or change its
            // maps.
            fun user() = synchronized(backend) { backend.users.values.first { it.email == EMAIL } }
            fun paidFor(days: Int) = synchronized(backend) {
                // Replaces the user's subscription with a paid one on the first plan, running from
                // now for the given number of days.
                user().subscription = Subscription("sub_paid", PLANS.first(), backend.now(), backend.now() + days * DAY_MS, 199.0)
            }

            // Insertion order is run order. device slot follows the trial started in premium, and
            // report stops the backend, so it must stay last.
            val jobs = linkedMapOf<String, suspend () -> Unit>(
                "locations" to {
                    vm.toggleFavoriteServer("de-1")
                    vm.onLocationChanged("de-1")
                    // Each pick is awaited in the file before the next one is made.
                    stored { it.selectedServerId.first() == "de-1" }
                    vm.onLocationChanged(AUTO_SERVER_ID)
                    stored { it.selectedServerId.first() == AUTO_SERVER_ID }
                    val s = vm.await { it.selectedServerId == AUTO_SERVER_ID && "de-1" in it.favoriteServerIds }
                    // With the last flag true, the list holds just the de-1 row and no Auto row.
                    // With it false and nothing saved, Auto is marked as selected.
                    val favourites = LocationsPresentation.build(s.servers, s.selectedServerId, s.favoriteServerIds, s.recentServerIds, "", true)
                    check(!favourites.showAuto && favourites.countries.single().rows.single().id == "de-1") { favourites }
                    check(LocationsPresentation.build(s.servers, s.selectedServerId, emptySet(), emptyList(), "", false).autoSelected)
                    check(FileDevicePreferences(prefsFile).favoriteServerIds.first() == setOf("de-1"))
                },
                "premium" to {
                    vm.loadPremiumPlans()
                    vm.await { it.premiumPlans.isNotEmpty() && it.selectedPlanId != null }
                    // The code arrives with spaces around it and must still discount the quote.
                    vm.applyClaimedPromoCode(" welcome10 ")
                    val s = vm.await { (it.planQuotes[it.selectedPlanId]?.discountRub ?: 0.0) > 0 }
                    val charge = PremiumPresentation.charge(s.premiumPlans, s.planQuotes, s.selectedPlanId)!!
                    // With the promo, the payable amount is exactly 0.9 times the plan price.
                    check(charge.reason == DiscountReason.PROMO && charge.payableRub == charge.plan.priceRub * 0.9) { charge }
                    vm.buyPremiumPlan(s.selectedPlanId!!, 2)
                    val pending = vm.await { it.checkout != null }
                    // The checkout the backend opened must carry the discounted amount and still
                    // be unpaid, with status 0.
                    val opened = synchronized(backend) { backend.checkouts.getValue(pending.checkout!!.linkCode) }
                    check(opened.amountRub == charge.payableRub && opened.status == 0 && pending.status == StatusKey.PAYMENT_PENDING)
                    vm.cancelCheckout()
                    vm.await { it.checkout == null }
                    vm.openPremium()
                    // Reopening premium shows the return-after-payment status and leaves a
                    // checkout of kind -1 in the backend.
                    vm.await { it.status == StatusKey.RETURN_AFTER_PAYMENT }
                    check(synchronized(backend) { backend.checkouts.values.any { it.kind == -1 } })
                    vm.startTrial()
                    val trial = vm.await { it.status == StatusKey.TRIAL_STARTED && it.isPremium }
                    // Starting the trial makes the account premium and uses the trial up.
                    check(!trial.trialAvailable)
                },
                "device slot" to {
                    vm.loadSlotQuote()
                    // With only the trial, the slot offer is refused as below the minimum price.
                    check(vm.await { it.slot?.loading == false && it.slot?.offer != null }.slot!!.offer!!.refusal == SlotRefusal.BELOW_MINIMUM_PRICE)
                    // A paid subscription of 60 days makes the offer available.
                    paidFor(60)
                    vm.loadSlotQuote()
                    val offer = vm.await { it.slot?.offer?.available == true }.slot!!.offer!!
                    vm.buySlot(1)
                    val card = vm.await { it.checkout != null }.checkout!!
                    // The card checkout asks for exactly the quoted price.
                    check(card.kind == 1 && card.amountRub == offer.priceRub) { card }
                    vm.cancelCheckout()
                    vm.await { it.checkout == null }
                    // After the subscription is extended to 90 days, the charge exceeds the
                    // earlier quote, so buySlot(2) asks for confirmation first.
                    paidFor(90)
                    vm.buySlot(2)
                    val confirm = vm.await { it.slot?.priceConfirm != null }.slot!!.priceConfirm!!
                    check(confirm.shownRub == offer.priceRub && confirm.chargedRub > offer.priceRub) { confirm }
                    // Dismissing drops the confirmation without opening a checkout.
                    vm.dismissSlotPrice()
                    check(vm.state.value.slot!!.priceConfirm == null && vm.state.value.checkout == null)
                    vm.buySlot(2)
                    vm.await { it.slot?.priceConfirm != null }
                    vm.confirmSlotPrice()
                    val sbp = vm.await { it.checkout != null }.checkout!!
                    // Confirming opens a checkout with payment method 2 at the charged amount, not
                    // the shown one.
                    check(sbp.paymentMethod == 2 && sbp.amountRub == confirm.chargedRub) { sbp }
                    vm.cancelCheckout()
                },
                "referral" to {
                    vm.loadReferral()
                    check(vm.await { it.referral?.loading == false }.referral!!.code == null)
                    vm.issueReferralCode()
                    val code = vm.await { it.referral?.code != null }.referral!!.code!!
                    // Started undispatched, the collector is already waiting on the events before
                    // shareReferral runs, so the invite cannot go by unseen.
                    val invite = events.async(start = CoroutineStart.UNDISPATCHED) {
                        vm.events.filterIsInstance<MainViewModel.Event.ShareInvite>().first()
                    }
                    vm.shareReferral()
                    val e = withTimeout(5_000) { invite.await() }
                    // The English invite text must contain both the code and the link, and the
                    // link ends in the stub's referral path for this code.
                    val text = stringsFor(Lang.EN).inviteShareText(e.url, e.code, e.discountRub)
                    check(code in text && e.url in text && e.url.endsWith("/stub/ref/$code")) { text }
                },
                "settings" to {
                    vm.setThemeMode(ThemeMode.LIGHT)
                    vm.setAutoConnect(true)
                    vm.setLocalNetworkAccess(true)
                    vm.selectRoutingMode(RoutingMode.SMART)
                    // A URL with a path and upper case letters is stored as the bare lower-case
                    // host.
                    vm.addBypassDomain("https://Example.COM/path")
                    stored { it.bypassDomains.first() == setOf("example.com") }
                    vm.addBypassDomain("vk.com")
                    stored { it.bypassDomains.first() == setOf("example.com", "vk.com") }
                    vm.addBypassDomain("not a domain!")
                    // An invalid domain is refused with a rule error other than the limit error,
                    // after two domains have been added.
                    check(vm.state.value.domainRuleError.let { it != null && it != DomainRuleError.LIMIT_REACHED }) { "rule error ${vm.state.value}" }
                    vm.removeBypassDomain("vk.com")
                    // These three settings go through the container's own objects rather than the
                    // view model.
                    container.killSwitch.setEnabled(true)
                    container.autoUpdate.setEnabled(false)
                    container.preferences.setCrashReportsEnabled(false)
                    check(LaunchAtLogin.setEnabled(true)) { "launch at login on" }
                    DesktopLocale.save(Lang.RU)
                    // One fresh read must show every setting together, with vk.com already
                    // removed.
                    stored { p ->
                        p.themeMode.first() == ThemeMode.LIGHT && p.autoConnectEnabled.first() && p.localNetworkAccessEnabled.first() &&
                            p.routingMode.first() == RoutingMode.SMART && p.bypassDomains.first() == setOf("example.com") &&
                            p.killSwitchEnabled.value && !p.autoUpdateEnabled.value && !p.crashReportsEnabled.value
                    }
                    withTimeout(10_000) { while (DesktopLocale.load() != Lang.RU) delay(50) } // saved by a thread of its own
                    check(LaunchAtLogin.isEnabled()) { "launch at login" }
                    // Switched off again, so the run ends with launch at login disabled.
                    check(LaunchAtLogin.setEnabled(false) && !LaunchAtLogin.isEnabled()) { "launch at login off" }
                },
                "report" to {
                    // Subscribes to the next ProblemReported event before sending, then waits up
                    // to 20 s for its outcome.
                    suspend fun send(): ProblemReportOutcome {
                        val reported = events.async(start = CoroutineStart.UNDISPATCHED) {
                            vm.events.filterIsInstance<MainViewModel.Event.ProblemReported>().first()
                        }
                        vm.sendReport()
                        return withTimeout(20_000) { reported.await() }.outcome
                    }
                    check(send() == ProblemReportOutcome.SENT)
                    // The sent report lands in the backend's diagnostics dir.
                    check(backend.dataDir.resolve("diagnostics").listFiles()!!.isNotEmpty())
                    // With the backend stopped, sending fails, but the log can still be exported
                    // for mail.
                    backend.stop()
                    check(send() == ProblemReportOutcome.FAILED)
                    check(DesktopDiagnostics.exportForMail()?.readText()?.isNotEmpty() == true)
                },
            )
            // Each job's exception is caught and printed after FAIL, so later jobs still run.
            jobs.forEach { (name, job) -> println("JOB $name " + runCatching { job() }.fold({ "OK" }, { "FAIL $it" })) }
        } }.onFailure { it.printStackTrace(System.out) }
        exitProcess(0)
    }
}

/**
 * One test instance per class lets the non-static BeforeAll run the probe once for all six tests.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FeatureJobsTest {
    private lateinit var output: String

    @BeforeAll
    fun runJobs(@TempDir dir: File) {
        // The OS picks a free port, and the socket is closed again so the probe's backend can bind
        // to it.
        val port = ServerSocket(0).use { it.localPort }
        // A minimal executable script whose path the probe receives as the app path.
        val launcher = File(dir, "AlriNorVPN").apply { writeText("#!/bin/sh\n"); setExecutable(true) }
        output = runProbe(FeatureProbe::class.java, dir, "http://127.0.0.1:$port", "$port", File(dir, "backend").path, launcher.path)
    }

    /**
     * Passes when the output contains this job's OK line. Otherwise the full output becomes the
     * failure message.
     */
    private fun job(name: String) = assertTrue("JOB $name OK" in output, output)

    @Test
    fun `a server, a favourite and Auto are picked and kept`() = job("locations")

    @Test
    fun `a promo code prices the quote and the checkout, which stays unpaid, the bot link and the trial start`() = job("premium")

    @Test
    fun `a device slot is refused below the minimum, bought by card and SBP, and a higher price asks first`() = job("device slot")

    @Test
    fun `a referral code is issued and its invite text carries the link and the code`() = job("referral")

    @Test
    fun `every setting is written and read back as after a restart`() = job("settings")

    @Test
    fun `a problem report reaches the backend, and without it the log is exported for mail`() = job("report")
}
