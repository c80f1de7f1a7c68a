/*
 * Builds the desktop UI root. App collects the view models' flows into Compose state and runs
 * startup work once: service install, setting sync and an optional wait for the first refresh. It
 * also wires the event collectors. AppContent then shows a splash, AuthGate or MainShell, based on
 * bootDone and the logged-in flag. MainShell keeps local Boolean flags for full-screen overlays
 * and a tab string; the first raised flag, checked in a fixed order, replaces the whole shell,
 * otherwise a Scaffold with a bottom bar shows the tab. Free helpers open URLs or t.me deep links
 * through the OS and copy text to the clipboard, swallowing failures.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.alrinor.vpn.desktop.service.KillSwitchSetting
import app.alrinor.vpn.desktop.service.ServiceInstaller
import app.alrinor.vpn.desktop.storage.FileDevicePreferences
import app.alrinor.vpn.desktop.update.AutoUpdateSetting
import app.alrinor.vpn.ui.MainViewModel
import app.alrinor.vpn.ui.UiState
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Root screen of the desktop app.
@Composable
fun App(
    viewModel: MainViewModel,
    authViewModel: DesktopAuthViewModel,
    telegramViewModel: DesktopTelegramLoginViewModel,
    currentLang: Lang,
    onLanguageChange: (Lang) -> Unit,
    hasStoredSession: Boolean,
    killSwitch: KillSwitchSetting,
    autoUpdate: AutoUpdateSetting? = null,
    preferences: FileDevicePreferences? = null,
) {
    // State handles, not their values, are collected here and passed down. App itself never reads
    // them, so changes are read where AppContent and its children consume them.
    val viewModelState = viewModel.state.collectAsState()
    val killSwitchEnabledState = killSwitch.enabled.collectAsState()
    val authState = authViewModel.state.collectAsState()
    val telegramState = telegramViewModel.state.collectAsState()
    val scope = rememberCoroutineScope()

    // Auth sub-screen name. AuthGate maps "reset_request", "register", "otp", "login_email" and
    // "reset_confirm" to screens and shows the gate for any other value, including the initial
    // "gate". The holder is also handed to AuthEventCollector.
    val authScreenState = remember { mutableStateOf("gate") }
    // Email carried into OtpScreen and into verify(otpEmail, code); the holder is shared with
    // AuthEventCollector.
    val otpEmailState = remember { mutableStateOf("") }
    // Email used by the reset-confirm screen, both for confirmReset and for resending the reset
    // request.
    val resetEmailState = remember { mutableStateOf("") }
    // Becomes true once the startup effect below has finished: right away without a
    // stored session, otherwise after the boot refresh wait completes or times out.
    val bootDoneState = remember { mutableStateOf(false) }
    var bootDone by bootDoneState

    // Manual install command shown in a dialog when the service install fails.
    // Null while there is nothing to show.
    val serviceInstallCommandState = remember { mutableStateOf<String?>(null) }
    var serviceInstallCommand by serviceInstallCommandState

    // Runs once for the composition's lifetime, because its key is Unit. First the service install
    // result decides whether the dialog appears. Then the auto-update and kill-switch settings are
    // synced. Only after that does the session branch decide how long the splash stays.
    LaunchedEffect(Unit) {
        // Install the service off the main thread, then sync the settings that depend on it.
        val outcome = withContext(Dispatchers.IO) { ensureServiceInstalled() }
        // Only a Failed outcome stores the manual command; any other outcome leaves the dialog
        // hidden.
        if (outcome is ServiceInstaller.Outcome.Failed) {
            serviceInstallCommand = ServiceInstaller.linuxManualInstallCommand()
        }
        // Skipped when no auto-update setting was passed in.
        autoUpdate?.syncToService()
        killSwitch.healOnStartup()
        // Without a stored session there is nothing to refresh, so the splash ends right after the
        // settings work and the sign-in gate follows.
        if (!hasStoredSession) {
            bootDone = true
            return@LaunchedEffect
        }
        // Wait for the first refresh, at most BOOT_WAIT_CEILING_MS.
        viewModel.refresh()
        // withTimeoutOrNull cancels awaitAppReady after 15000 ms and returns null. Either way
        // bootDone flips next, so a slow or failed refresh cannot hold the splash past the
        // ceiling. AppContent also leaves the splash earlier if isLoggedIn turns true.
        withTimeoutOrNull(BOOT_WAIT_CEILING_MS) { awaitAppReady(viewModel) }
        bootDone = true
    }

    // Keeps the latest language readable by the collector below, whose effect never restarts and
    // would otherwise see only the language from launch.
    val langNow = rememberUpdatedState(currentLang)
    LaunchedEffect(Unit) {
        // collect suspends for as long as this composition lives; each main view model event goes
        // to AppEventCollector.
        viewModel.events.collect(AppEventCollector(viewModel, langNow))
    }

    LaunchedEffect(Unit) {
        // Telegram login events reach a collector that holds only the main view model, not the
        // Telegram one.
        telegramViewModel.events.collect(TelegramLoginEventCollector(viewModel))
    }

    LaunchedEffect(Unit) {
        // The collector receives the mutable holders themselves, not their values. This lets it
        // write the auth screen name and the emails from outside composition.
        authViewModel.events.collect(
            AuthEventCollector(viewModel, authViewModel, otpEmailState, authScreenState, resetEmailState),
        )
    }

    // The dialog is shown only while a command is stored. Dismissing it or pressing Cancel sets
    // the holder back to null. Copy only puts the command on the clipboard and leaves the dialog
    // open.
    serviceInstallCommand?.let { cmd ->
        val strings = LocalStrings.current
        AlertDialog(
            onDismissRequest = { serviceInstallCommand = null },
            confirmButton = { copyButton(cmd, strings) },
            dismissButton = { cancelButton(serviceInstallCommandState, strings) },
            title = { serviceInstallTitle(strings) },
            text = { serviceInstallFailedMessage(strings, cmd) },
        )
    }

    // Everything below draws on the brand background; AppContent decides what fills it.
    Surface(modifier = Modifier.fillMaxSize(), color = Brand.background) {
        AppContent(
            authViewModel = authViewModel,
            telegramViewModel = telegramViewModel,
            viewModel = viewModel,
            scope = scope,
            currentLang = currentLang,
            onLanguageChange = onLanguageChange,
            killSwitch = killSwitch,
            autoUpdate = autoUpdate,
            preferences = preferences,
            bootDoneState = bootDoneState,
            viewModelState = viewModelState,
            authScreenState = authScreenState,
            authState = authState,
            telegramState = telegramState,
            otpEmailState = otpEmailState,
            resetEmailState = resetEmailState,
            killSwitchEnabledState = killSwitchEnabledState,
        )
    }
}

/**
 * Upper bound for the startup wait on the first refresh, in milliseconds.
 */
private const val BOOT_WAIT_CEILING_MS = 15000L
/**
 * Tab keys are compared as plain strings by MainShell, DesktopBottomNav and the bar helpers
 * further down.
 */
private const val TAB_HOME = "home"
private const val TAB_PREMIUM = "premium"
/**
 * Only navBarItems' subscription item writes this key.
 */
private const val TAB_SUBSCRIPTION = "subscription"
private const val TAB_SETTINGS = "settings"

/**
 * Logged-in shell. Overlay flags are checked in a fixed order: locations, slot, devices, promo,
 * domains, language, theme, referral, about. The first true flag renders its screen alone and
 * returns, so if two flags are set, the earlier one in that order wins. Otherwise the Scaffold
 * shows the bottom bar and the selected tab. All flags are remembered locally and start over
 * whenever MainShell re-enters composition.
 */
@Composable
private fun MainShell(
    viewModel: MainViewModel,
    state: UiState,
    currentLang: Lang,
    onLanguageChange: (Lang) -> Unit,
    onOpenUrl: (String) -> Unit,
    onLoggedOut: () -> Unit,
    killSwitch: KillSwitchSetting,
    killSwitchEnabled: Boolean,
    autoUpdate: AutoUpdateSetting?,
    preferences: FileDevicePreferences?,
) {
    val s = LocalStrings.current
    // Coroutines launched for kill-switch and auto-update writes belong to this shell and are
    // cancelled if it leaves composition.
    val scope = rememberCoroutineScope()
    // флаг берётся flow'ом (StateFlow из AutoUpdateSetting); null без autoUpdate.
    val autoUpdateEnabled: Boolean? = autoUpdate?.enabled?.collectAsState()?.value
    // opt-in тумблер краш-репорта; flow даёт мгновенный ре-рендер тумблера в шелле.
    val crashReportsEnabled: Boolean? = preferences?.crashReportsEnabled?.collectAsState()?.value

    // state'ы открытых overlay-экранов, каждый — простой Boolean.
    var tab by remember { mutableStateOf(TAB_HOME) }
    var aboutOpen by remember { mutableStateOf(false) }
    var referralOpen by remember { mutableStateOf(false) }
    var languageOpen by remember { mutableStateOf(false) }
    var themeOpen by remember { mutableStateOf(false) }
    var locationsOpen by remember { mutableStateOf(false) }
    var devicesOpen by remember { mutableStateOf(false) }
    var slotOpen by remember { mutableStateOf(false) }
    var promoOpen by remember { mutableStateOf(false) }
    var domainsOpen by remember { mutableStateOf(false) }
    // слот открыт из DevicesScreen — «назад» вернёт туда.
    var slotFromDevices by remember { mutableStateOf(false) }
    // текст результата отправки отчёта («Сообщить об ошибке»); null — сообщения нет.
    val reportMessageState = remember { mutableStateOf<String?>(null) }
    var reportMessage by reportMessageState
    // LaunchedEffect(Unit) starts once and never restarts. Reading strings through stringsNow means
    // a report result arriving after a language change uses the current strings, not the ones
    // captured at launch.
    val stringsNow = rememberUpdatedState(s)
    // Events pass through ProblemReportedFlow before ReportProblemCollector writes into
    // reportMessageState, which is the holder behind the reportMessage that AboutScreen receives.
    LaunchedEffect(Unit) {
        ProblemReportedFlow(viewModel.events).collect(ReportProblemCollector(stringsNow, reportMessageState))
    }
    // открыть таб Premium с подгрузкой планов
    val openPremiumTab = remember(viewModel) { { viewModel.loadPremiumPlans(); tab = TAB_PREMIUM } }

    // Locations overlay. Picking a server changes the location and closes the overlay in one
    // callback.
    if (locationsOpen) {
        // Callbacks are remembered with viewModel as the key, so each recomposition passes the
        // same lambda instances to the screen. The flag write goes through a remembered state, so
        // the captured setter stays valid.
        val onLocationSelect = remember(viewModel) {
            { name: String ->
                viewModel.onLocationChanged(name)
                locationsOpen = false
            }
        }
        val onToggleFavorite = remember(viewModel) { { name: String -> viewModel.toggleFavoriteServer(name) } }
        // Keyed on openPremiumTab, which is itself remembered per view model, so this lambda is
        // rebuilt only when the view model changes.
        val onOpenPremiumFromLocations = remember(openPremiumTab) {
            {
                locationsOpen = false
                openPremiumTab()
            }
        }
        val onCloseLocations = remember { { locationsOpen = false } }
        LocationsScreen(
            state = state,
            lang = currentLang.locale,
            onLocationSelect = onLocationSelect,
            onToggleFavorite = onToggleFavorite,
            onOpenPremium = onOpenPremiumFromLocations,
            onClose = onCloseLocations,
        )
        // Early return. The Scaffold and bottom bar are not composed at all while an overlay is
        // open.
        return
    }

    // Slot purchase overlay. It opens from settings or from DevicesScreen, and slotFromDevices
    // records which one, so back can return to the devices list.
    if (slotOpen) {
        // The card and SBP callbacks differ only in the argument passed to buySlot.
        val onBuySlotCard = remember(viewModel) { { viewModel.buySlot(1) } }
        val onBuySlotSbp = remember(viewModel) { { viewModel.buySlot(2) } }
        val onOpenPremiumFromSlot = remember(openPremiumTab) {
            {
                slotOpen = false
                openPremiumTab()
            }
        }
        // Left unkeyed because it touches only local delegated states, which stay the same objects
        // for the shell's lifetime.
        val onSlotBack = remember {
            {
                slotOpen = false
                // если вызвали из DevicesScreen — вернёмся туда
                if (slotFromDevices) {
                    // Resetting the flag means a later slot screen opened from settings simply
                    // closes on back instead of jumping to devices.
                    slotFromDevices = false
                    devicesOpen = true
                }
            }
        }
        BuySlotScreen(
            slot = state.slot,
            checkout = state.checkout,
            paymentMethods = state.paymentMethods,
            accountIdentified = state.accountIdentified,
            lang = currentLang.locale,
            onBuySlotCard = onBuySlotCard,
            onBuySlotSbp = onBuySlotSbp,
            onOpenPremium = viewModel::openPremium,
            onSlotPriceConfirm = viewModel::confirmSlotPrice,
            onSlotPriceDismiss = viewModel::dismissSlotPrice,
            onGoDevices = remember(viewModel) {
                { viewModel.loadDevices(); slotOpen = false; devicesOpen = true }
            },
            onOpenPremiumFromSlot = onOpenPremiumFromSlot,
            onCancelCheckout = viewModel::cancelCheckout,
            onLoadQuote = viewModel::loadSlotQuote,
            onBack = onSlotBack,
        )
        return
    }

    // Devices overlay. Trace: devices, then buy slot, then back ends with devicesOpen true,
    // slotOpen false and slotFromDevices false.
    if (devicesOpen) {
        // The quote load is started before the screens swap, so BuySlotScreen can show the new
        // quote once it arrives through state.slot.
        val onBuySlotFromDevices = remember(viewModel) {
            {
                viewModel.loadSlotQuote()
                slotFromDevices = true
                devicesOpen = false
                slotOpen = true
            }
        }
        // Reload refreshes both the device list and the slot quote, because DevicesScreen shows
        // state.slot?.offer next to the devices.
        val onReloadDevices = remember(viewModel) {
            {
                viewModel.loadDevices()
                viewModel.loadSlotQuote()
            }
        }
        val onCloseDevices = remember { { devicesOpen = false } }
        DevicesScreen(
            devices = state.devices,
            slotQuote = state.slot?.offer,
            lang = currentLang.locale,
            onAskRevokeDevice = viewModel::askRevokeDevice,
            onRevokeDevice = viewModel::revokeDevice,
            onDismissRevokeConfirm = viewModel::dismissRevokeDevice,
            onOpenBuySlot = onBuySlotFromDevices,
            onReload = onReloadDevices,
            onClose = onCloseDevices,
        )
        return
    }

    // The promo overlay reads premiumError from state, so a failed code shows up on this screen.
    if (promoOpen) {
        val onApplyPromoCode = remember(viewModel) { { code: String -> viewModel.applyClaimedPromoCode(code) } }
        val onClosePromo = remember { { promoOpen = false } }
        PromoCodeScreen(
            savedCode = state.claimedPromoCode,
            isPremium = state.isPremium,
            error = state.premiumError,
            onApply = onApplyPromoCode,
            onBack = onClosePromo,
        )
        return
    }

    if (domainsOpen) {
        // Closing clears the domain rule error first, so reopening starts without a stale error;
        // typing also clears it through onInputChanged.
        val onCloseDomains = remember(viewModel) { { viewModel.clearDomainRuleError(); domainsOpen = false } }
        DomainBypassScreen(
            domains = state.bypassDomains,
            error = state.domainRuleError,
            onAdd = viewModel::addBypassDomain,
            onRemove = viewModel::removeBypassDomain,
            onInputChanged = viewModel::clearDomainRuleError,
            onBack = onCloseDomains,
        )
        return
    }

    // A language pick goes straight to the caller's handler; the screen stays open until its own
    // close callback runs.
    if (languageOpen) {
        val onCloseLanguage = remember { { languageOpen = false } }
        LanguageScreen(
            currentLang = currentLang,
            onLanguageChange = onLanguageChange,
            onClose = onCloseLanguage,
        )
        return
    }

    // The selection is written through setThemeMode, and the current value comes back through
    // state.themeMode.
    if (themeOpen) {
        val onCloseTheme = remember { { themeOpen = false } }
        ThemeScreen(
            currentMode = state.themeMode,
            onSelect = viewModel::setThemeMode,
            onClose = onCloseTheme,
        )
        return
    }

    if (referralOpen) {
        // Issuing and sharing are separate calls. onCopy ignores the string the screen passes and
        // asks the view model to share instead.
        val onIssueReferral = remember(viewModel) { { viewModel.issueReferralCode() } }
        // The invite text (link, code, discount) goes to the clipboard through Event.ShareInvite.
        val onShareReferral = remember(viewModel) { { _: String -> viewModel.shareReferral() } }
        val onCloseReferral = remember { { referralOpen = false } }
        ReferralScreen(
            state = state,
            onIssueReferral = onIssueReferral,
            onCopy = onShareReferral,
            onClose = onCloseReferral,
        )
        return
    }

    if (aboutOpen) {
        val onCheckForUpdate = remember(viewModel) { { viewModel.checkForUpdate(true) } }
        // форма «Сообщить об ошибке»; результат прилетит через viewModel.events выше.
        val onReportClick = remember(viewModel) {
            {
                // The old result is cleared before sending, so it does not stay on screen while a
                // new report is pending.
                reportMessage = null
                viewModel.sendReport()
            }
        }
        val onCloseAbout = remember {
            {
                // Closing About also drops the report message, so reopening it shows no stale
                // result.
                aboutOpen = false
                reportMessage = null
            }
        }
        AboutScreen(
            state = state,
            onCheckForUpdate = onCheckForUpdate,
            onOpenUrl = onOpenUrl,
            onReport = onReportClick,
            reportMessage = reportMessage,
            onClose = onCloseAbout,
        )
        return
    }

    // The indicator is the blue text color at alpha 0.16 on a dark theme and 0.12 on a light one.
    val navItemColors = NavigationBarItemDefaults.colors(
        selectedIconColor = Brand.blueText,
        selectedTextColor = Brand.blueText,
        indicatorColor = Brand.blueText.copy(alpha = if (Brand.isDark) 0.16f else 0.12f),
        unselectedIconColor = Brand.textMuted,
        unselectedTextColor = Brand.textMuted,
    )
    // Brand colors are read here, in composable scope, and handed to the bar as plain values.
    val navTopLine = Brand.cardOutline
    val background = Brand.background
    Scaffold(
        bottomBar = {
            DesktopBottomNav(
                state = state,
                strings = s,
                currentTab = tab,
                topLineColor = navTopLine,
                itemColors = navItemColors,
                onOpenPremium = openPremiumTab,
                onTabChange = { tab = it },
            )
        },
        containerColor = background,
    ) { padding ->
        val onConnectToggle = remember(viewModel) { viewModel::onConnectToggle }
        val onOpenPromo = remember { { promoOpen = true } }
        val onOpenLocations = remember { { locationsOpen = true } }
        // The kill-switch write is a suspend call, so it runs in the shell's scope. The trailing
        // Unit makes the lambda (Boolean) -> Unit instead of returning the Job.
        val onKillSwitchToggle = remember(killSwitch) {
            { enabled: Boolean ->
                scope.launch { killSwitch.setEnabled(enabled) }
                Unit
            }
        }
        // Logout also sets App's auth screen name back to "gate" through onLoggedOut, so the next
        // sign-in starts at the gate.
        val onLogoutClick = remember(viewModel) {
            {
                viewModel.logout()
                onLoggedOut()
            }
        }
        // Opened from settings, so slotFromDevices is cleared and back from the slot screen just
        // closes it.
        val onOpenSlot = remember(viewModel) {
            {
                viewModel.loadSlotQuote()
                slotFromDevices = false
                slotOpen = true
            }
        }
        val onOpenDevices = remember(viewModel) { { viewModel.loadDevices(); devicesOpen = true } }
        val onBackToVpn = remember { { tab = TAB_HOME } }
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The tab string picks the screen. The HomeScreen and PremiumScreen actions are small
            // wrapper objects remembered per view model.
            when (tab) {
                TAB_HOME -> HomeScreen(
                    state = state,
                    onConnectToggle = onConnectToggle,
                    onOpenPremium = openPremiumTab,
                    onOpenPromo = onOpenPromo,
                    onSelectLocation = onOpenLocations,
                    onAcceptDisclosure = remember(viewModel) { AcceptVpnDisclosureAction(viewModel) },
                    onDismissDisclosure = remember(viewModel) { DismissVpnDisclosureAction(viewModel) },
                    onCancelConnect = remember(viewModel) { CancelConnectAction(viewModel) },
                    onDismissNotice = remember(viewModel) { DismissNoticeAction(viewModel) },
                    onOpenNoticeLink = remember(viewModel) { OpenNoticeLinkAction(viewModel) },
                    onStartUpdate = remember(viewModel) { StartUpdateAction(viewModel) },
                    onDismissUpdate = remember(viewModel) { DismissUpdateAction(viewModel) },
                    onStartTrial = remember(viewModel) { StartTrialAction(viewModel) },
                    onDismissReferralBanner = remember(viewModel) { DismissReferralBannerAction(viewModel) },
                )
                TAB_PREMIUM -> PremiumScreen(
                    state = state,
                    lang = currentLang.locale,
                    onSelectPlan = remember(viewModel) { SelectPlanAction(viewModel) },
                    onBuyPlan = viewModel::buyPremiumPlan,
                    onCancelCheckout = remember(viewModel) { CancelCheckoutAction(viewModel) },
                    onOpenBot = viewModel::openPremium,
                    onBack = onBackToVpn,
                )
                // Referral loads its data before raising its flag. autoUpdateEnabled and
                // crashReportsEnabled are null when the caller passed no setting or preferences,
                // and their setters then do nothing.
                TAB_SETTINGS -> SettingsScreen(
                    state = state,
                    currentLang = currentLang,
                    killSwitchEnabled = killSwitchEnabled,
                    onOpenAbout = { aboutOpen = true },
                    onOpenReferral = { viewModel.loadReferral(); referralOpen = true },
                    onOpenLanguage = { languageOpen = true },
                    onOpenTheme = { themeOpen = true },
                    onOpenLocations = onOpenLocations,
                    onOpenDevices = onOpenDevices,
                    onOpenBuySlot = onOpenSlot,
                    onOpenPromo = onOpenPromo,
                    onSaveAutoReconnect = { enabled -> viewModel.onAutoReconnectChanged(enabled) },
                    onKillSwitchToggle = onKillSwitchToggle,
                    onOpenDomains = { domainsOpen = true },
                    onOpenUrl = onOpenUrl,
                    onLogout = onLogoutClick,
                    // флаг автообновления + ручная проверка.
                    autoUpdateEnabled = autoUpdateEnabled,
                    onSetAutoUpdate = { scope.launch { autoUpdate?.setEnabled(it) } },
                    onCheckUpdate = { viewModel.checkForUpdate(true) },
                    // opt-in тумблер краш-репорта.
                    crashReportsEnabled = crashReportsEnabled,
                    onSetCrashReports = { preferences?.setCrashReportsEnabled(it) },
                    onSelectRoutingMode = remember(viewModel) { SelectRoutingModeAction(viewModel) },
                    onSetLocalNetworkAccess = remember(viewModel) { localNetworkAccessSetter(viewModel) },
                )
            }
        }
    }
}

/** Puts [text] on the system clipboard (best-effort; failures are ignored). */
internal fun copyToClipboard(text: String) {
    // runCatching swallows any exception, for example a headless toolkit or a clipboard held by
    // another program. The null second argument means no ownership listener is registered.
    runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }
}

/**
 * `tg://` deep link for [url] when it names a `t.me/<username>` channel, else `null`.
 */
internal fun telegramDeepLink(url: String): String? {
    val u = url.substringAfter("t.me/", "").trim('/')
    return if (u.isNotEmpty() && u.all { it.isLetterOrDigit() || it == '_' }) "tg://resolve?domain=$u" else null
}

/**
 * Opens the Telegram channel through the [appUrl] deep link via the OS, and if that is missing or
 * unhandled falls back to [url] in the browser.
 */
internal suspend fun openTelegram(url: String, appUrl: String?) {
    // Falls back to the browser when there is no app link, or when the OS launcher exits non-zero
    // or throws.
    if (appUrl == null || !openAppScheme(appUrl)) openUrl(url)
}

/**
 * Fires [appUrl] via the OS URI handler; returns whether it was handed off (exit 0). The platform's
 * handler (`cmd /c start` / `open` / `xdg-open`) gets the URI as a plain argument.
 */
private suspend fun openAppScheme(appUrl: String): Boolean = withContext(Dispatchers.IO) {
    // os.name is lowercased and matched by substring. Any name containing neither "win" nor "mac"
    // uses xdg-open.
    val os = System.getProperty("os.name").orEmpty().lowercase()
    // On Windows the empty argument after start fills its window-title slot, so start treats the
    // URI as the target.
    val cmd = when {
        "win" in os -> listOf("cmd", "/c", "start", "", appUrl)
        "mac" in os -> listOf("open", appUrl)
        else -> listOf("xdg-open", appUrl)
    }
    // waitFor blocks this IO thread until the launcher exits. Exit code 0 counts as handed off;
    // any exception, such as a missing binary, yields false.
    runCatching {
        ProcessBuilder(cmd).start().waitFor() == 0
    }.getOrDefault(false)
}

/**
 * User-initiated disconnect: releases the kill switch first, then disconnects the tunnel.
 */
suspend fun userDisconnect(killSwitch: KillSwitchSetting, viewModel: MainViewModel) {
    // release runs to completion before disconnect is called, so the kill switch is already off
    // when the tunnel goes down.
    killSwitch.release()
    viewModel.disconnect()
}

/** Opens [url] in the default handler (browser / mail client). Best-effort on a headless JVM. */
suspend fun openUrl(url: String) {
    runCatching {
        withContext(Dispatchers.IO) {
            // When the JVM reports no desktop support, nothing happens and no error surfaces.
            if (!Desktop.isDesktopSupported()) return@withContext
            val desktop = Desktop.getDesktop()
            // URI(url) throws on malformed input; the outer runCatching swallows it, so a bad link
            // silently does nothing.
            val uri = URI(url)
            // mailto links use the mail action when it is supported. Every other link, and mailto
            // without mail support, goes to browse if that is available; otherwise nothing opens.
            if (url.startsWith("mailto:", ignoreCase = true) && desktop.isSupported(Desktop.Action.MAIL)) {
                desktop.mail(uri)
            } else if (desktop.isSupported(Desktop.Action.BROWSE)) {
                desktop.browse(uri)
            }
        }
    }
}

// The states are collected and held by App, so they outlive this content and AuthGate.
@Composable
private fun AppContent(
    viewModel: MainViewModel,
    authViewModel: DesktopAuthViewModel,
    telegramViewModel: DesktopTelegramLoginViewModel,
    scope: CoroutineScope,
    currentLang: Lang,
    onLanguageChange: (Lang) -> Unit,
    killSwitch: KillSwitchSetting,
    autoUpdate: AutoUpdateSetting?,
    preferences: FileDevicePreferences?,
    bootDoneState: MutableState<Boolean>,
    viewModelState: State<UiState>,
    authScreenState: MutableState<String>,
    authState: State<AuthUiState>,
    telegramState: State<TelegramLoginUiState>,
    otpEmailState: MutableState<String>,
    resetEmailState: MutableState<String>,
    killSwitchEnabledState: State<Boolean>,
) {
    // Reading these delegates here subscribes AppContent to changes in the view model, kill switch
    // and boot state.
    val uiState by viewModelState
    val killSwitchEnabled by killSwitchEnabledState
    // Starts on "gate"; MainShell's onLoggedOut resets it there, so a later logout reopens the
    // gate rather than the last auth sub-screen.
    var authScreen by authScreenState
    val otpEmail by otpEmailState
    val resetEmail by resetEmailState
    val bootDone by bootDoneState

    // Splash while booting, sign-in gate while logged out, main shell otherwise.
    if (!bootDone && !uiState.isLoggedIn) {
        // Splash. It shows only while boot is not done and the user is not logged in, so a login
        // reported before the boot wait ends skips straight to the shell.
        Box(
            modifier = Modifier.fillMaxSize().background(Brand.background),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // painterResource loads the image from the application's resources.
                Image(
                    painter = painterResource("alrinor-icon.png"),
                    contentDescription = null,
                    modifier = Modifier.size(96.dp),
                )
                Spacer(Modifier.height(18.dp))
                Text(
                    "AlriNor VPN",
                    color = Brand.textPrimary,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(18.dp))
                CircularProgressIndicator(color = Brand.blue)
            }
        }
    } else if (!uiState.isLoggedIn) {
        // Logged out after boot. signInRequired from the main state passes through to the gate
        // screen.
        AuthGate(
            authScreen = authScreen,
            authState = authState.value,
            authViewModel = authViewModel,
            telegramViewModel = telegramViewModel,
            telegramState = telegramState.value,
            signInRequired = uiState.signInRequired,
            onContinueWithoutAccount = { authViewModel.continueWithoutAccount() },
            otpEmail = otpEmail,
            resetEmail = resetEmail,
            onOpenUrl = { url -> scope.launch { openUrl(url) } },
            setAuthScreen = { authScreen = it },
        )
    } else {
        // URL opening is launched in App's scope, because MainShell's callbacks are plain
        // non-suspend lambdas.
        MainShell(
            viewModel = viewModel,
            state = uiState,
            currentLang = currentLang,
            onLanguageChange = onLanguageChange,
            onOpenUrl = { url -> scope.launch { openUrl(url) } },
            onLoggedOut = { authScreen = "gate" },
            killSwitch = killSwitch,
            killSwitchEnabled = killSwitchEnabled,
            autoUpdate = autoUpdate,
            preferences = preferences,
        )
    }
}

/**
 * Forwards every argument to App, requiring non-null auto-update and preferences.
 */
@Composable
private fun appRecompose(
    viewModel: MainViewModel,
    authViewModel: DesktopAuthViewModel,
    telegramViewModel: DesktopTelegramLoginViewModel,
    currentLang: Lang,
    onLanguageChange: (Lang) -> Unit,
    hasStoredSession: Boolean,
    killSwitch: KillSwitchSetting,
    autoUpdate: AutoUpdateSetting,
    preferences: FileDevicePreferences,
) {
    App(
        viewModel = viewModel,
        authViewModel = authViewModel,
        telegramViewModel = telegramViewModel,
        currentLang = currentLang,
        onLanguageChange = onLanguageChange,
        hasStoredSession = hasStoredSession,
        killSwitch = killSwitch,
        autoUpdate = autoUpdate,
        preferences = preferences,
    )
}

/**
 * Selects the server by id through selectServer and clears the locations flag through its holder.
 * The inline MainShell callback instead calls onLocationChanged with a name.
 */
private fun selectServerAndClose(
    viewModel: MainViewModel,
    locationsOpen: MutableState<Boolean>,
    id: String,
) {
    viewModel.selectServer(id)
    writeLocationsOpen(locationsOpen, false)
}

/**
 * Clears the locations flag before opening Premium, the same order as MainShell's inline callback.
 */
private fun closeLocationsAndOpenPremium(
    openPremiumTab: () -> Unit,
    locationsOpen: MutableState<Boolean>,
) {
    writeLocationsOpen(locationsOpen, false)
    openPremiumTab()
}

/**
 * This and each of the eight numbered mainShell functions below forward every argument to
 * MainShell unchanged, with non-null autoUpdate and preferences.
 */
@Composable
private fun mainShell42(
    viewModel: MainViewModel,
    state: UiState,
    currentLang: Lang,
    onLanguageChange: (Lang) -> Unit,
    onOpenUrl: (String) -> Unit,
    onLoggedOut: () -> Unit,
    killSwitch: KillSwitchSetting,
    killSwitchEnabled: Boolean,
    autoUpdate: AutoUpdateSetting,
    preferences: FileDevicePreferences,
) {
    MainShell(
        viewModel = viewModel,
        state = state,
        currentLang = currentLang,
        onLanguageChange = onLanguageChange,
        onOpenUrl = onOpenUrl,
        onLoggedOut = onLoggedOut,
        killSwitch = killSwitch,
        killSwitchEnabled = killSwitchEnabled,
        autoUpdate = autoUpdate,
        preferences = preferences,
    )
}

/**
 * Closes the slot overlay, then opens the Premium tab, which also loads the plans.
 */
private fun openPremiumFromSlot(
    openPremiumTab: () -> Unit,
    slotOpen: MutableState<Boolean>,
) {
    writeSlotOpen(slotOpen, false)
    openPremiumTab()
}

/**
 * Closes the slot overlay and sets devicesOpen to the current slotFromDevices value, so devices
 * reopen only when the slot screen came from there. slotFromDevices itself is left unchanged.
 */
private fun closeSlotAndSetDevices(
    slotOpen: MutableState<Boolean>,
    slotFromDevices: MutableState<Boolean>,
    devicesOpen: MutableState<Boolean>,
) {
    writeSlotOpen(slotOpen, false)
    writeDevicesOpen(devicesOpen, readSlotFromDevices(slotFromDevices))
}

@Composable
private fun mainShell53(
    viewModel: MainViewModel,
    state: UiState,
    currentLang: Lang,
    onLanguageChange: (Lang) -> Unit,
    onOpenUrl: (String) -> Unit,
    onLoggedOut: () -> Unit,
    killSwitch: KillSwitchSetting,
    killSwitchEnabled: Boolean,
    autoUpdate: AutoUpdateSetting,
    preferences: FileDevicePreferences,
) {
    MainShell(
        viewModel = viewModel,
        state = state,
        currentLang = currentLang,
        onLanguageChange = onLanguageChange,
        onOpenUrl = onOpenUrl,
        onLoggedOut = onLoggedOut,
        killSwitch = killSwitch,
        killSwitchEnabled = killSwitchEnabled,
        autoUpdate = autoUpdate,
        preferences = preferences,
    )
}

@Composable
private fun mainShell60(
    viewModel: MainViewModel,
    state: UiState,
    currentLang: Lang,
    onLanguageChange: (Lang) -> Unit,
    onOpenUrl: (String) -> Unit,
    onLoggedOut: () -> Unit,
    killSwitch: KillSwitchSetting,
    killSwitchEnabled: Boolean,
    autoUpdate: AutoUpdateSetting,
    preferences: FileDevicePreferences,
) {
    MainShell(
        viewModel = viewModel,
        state = state,
        currentLang = currentLang,
        onLanguageChange = onLanguageChange,
        onOpenUrl = onOpenUrl,
        onLoggedOut = onLoggedOut,
        killSwitch = killSwitch,
        killSwitchEnabled = killSwitchEnabled,
        autoUpdate = autoUpdate,
        preferences = preferences,
    )
}

/**
 * Passes the code straight to claimReferralCode.
 */
private fun claimReferral(
    viewModel: MainViewModel,
    code: String,
) {
    viewModel.claimReferralCode(code)
}

@Composable
private fun mainShell63(
    viewModel: MainViewModel,
    state: UiState,
    currentLang: Lang,
    onLanguageChange: (Lang) -> Unit,
    onOpenUrl: (String) -> Unit,
    onLoggedOut: () -> Unit,
    killSwitch: KillSwitchSetting,
    killSwitchEnabled: Boolean,
    autoUpdate: AutoUpdateSetting,
    preferences: FileDevicePreferences,
) {
    MainShell(
        viewModel = viewModel,
        state = state,
        currentLang = currentLang,
        onLanguageChange = onLanguageChange,
        onOpenUrl = onOpenUrl,
        onLoggedOut = onLoggedOut,
        killSwitch = killSwitch,
        killSwitchEnabled = killSwitchEnabled,
        autoUpdate = autoUpdate,
        preferences = preferences,
    )
}

/**
 * Closes the domains overlay, then clears the domain rule error.
 */
private fun clearDomainRuleErrorAndClose(
    viewModel: MainViewModel,
    domainsOpen: MutableState<Boolean>,
) {
    writeDomainsOpen(domainsOpen, false)
    viewModel.clearDomainRuleError()
}

@Composable
private fun mainShell68(
    viewModel: MainViewModel,
    state: UiState,
    currentLang: Lang,
    onLanguageChange: (Lang) -> Unit,
    onOpenUrl: (String) -> Unit,
    onLoggedOut: () -> Unit,
    killSwitch: KillSwitchSetting,
    killSwitchEnabled: Boolean,
    autoUpdate: AutoUpdateSetting,
    preferences: FileDevicePreferences,
) {
    MainShell(
        viewModel = viewModel,
        state = state,
        currentLang = currentLang,
        onLanguageChange = onLanguageChange,
        onOpenUrl = onOpenUrl,
        onLoggedOut = onLoggedOut,
        killSwitch = killSwitch,
        killSwitchEnabled = killSwitchEnabled,
        autoUpdate = autoUpdate,
        preferences = preferences,
    )
}

@Composable
private fun mainShell70(
    viewModel: MainViewModel,
    state: UiState,
    currentLang: Lang,
    onLanguageChange: (Lang) -> Unit,
    onOpenUrl: (String) -> Unit,
    onLoggedOut: () -> Unit,
    killSwitch: KillSwitchSetting,
    killSwitchEnabled: Boolean,
    autoUpdate: AutoUpdateSetting,
    preferences: FileDevicePreferences,
) {
    MainShell(
        viewModel = viewModel,
        state = state,
        currentLang = currentLang,
        onLanguageChange = onLanguageChange,
        onOpenUrl = onOpenUrl,
        onLoggedOut = onLoggedOut,
        killSwitch = killSwitch,
        killSwitchEnabled = killSwitchEnabled,
        autoUpdate = autoUpdate,
        preferences = preferences,
    )
}

@Composable
private fun mainShell73(
    viewModel: MainViewModel,
    state: UiState,
    currentLang: Lang,
    onLanguageChange: (Lang) -> Unit,
    onOpenUrl: (String) -> Unit,
    onLoggedOut: () -> Unit,
    killSwitch: KillSwitchSetting,
    killSwitchEnabled: Boolean,
    autoUpdate: AutoUpdateSetting,
    preferences: FileDevicePreferences,
) {
    MainShell(
        viewModel = viewModel,
        state = state,
        currentLang = currentLang,
        onLanguageChange = onLanguageChange,
        onOpenUrl = onOpenUrl,
        onLoggedOut = onLoggedOut,
        killSwitch = killSwitch,
        killSwitchEnabled = killSwitchEnabled,
        autoUpdate = autoUpdate,
        preferences = preferences,
    )
}

/**
 * Delegates to copyToClipboard, so failures are ignored in the same way.
 */
private fun copyText(text: String) {
    copyToClipboard(text)
}

@Composable
private fun mainShell77(
    viewModel: MainViewModel,
    state: UiState,
    currentLang: Lang,
    onLanguageChange: (Lang) -> Unit,
    onOpenUrl: (String) -> Unit,
    onLoggedOut: () -> Unit,
    killSwitch: KillSwitchSetting,
    killSwitchEnabled: Boolean,
    autoUpdate: AutoUpdateSetting,
    preferences: FileDevicePreferences,
) {
    MainShell(
        viewModel = viewModel,
        state = state,
        currentLang = currentLang,
        onLanguageChange = onLanguageChange,
        onOpenUrl = onOpenUrl,
        onLoggedOut = onLoggedOut,
        killSwitch = killSwitch,
        killSwitchEnabled = killSwitchEnabled,
        autoUpdate = autoUpdate,
        preferences = preferences,
    )
}

/**
 * Clears the shown report result before sending, the same order as the About screen's report
 * callback.
 */
private fun reportProblemAndClear(
    viewModel: MainViewModel,
    reportMessage: MutableState<String?>,
) {
    reportMessage.value = null
    viewModel.sendReport()
}

@Composable
private fun mainShell81(
    viewModel: MainViewModel,
    state: UiState,
    currentLang: Lang,
    onLanguageChange: (Lang) -> Unit,
    onOpenUrl: (String) -> Unit,
    onLoggedOut: () -> Unit,
    killSwitch: KillSwitchSetting,
    killSwitchEnabled: Boolean,
    autoUpdate: AutoUpdateSetting,
    preferences: FileDevicePreferences,
) {
    MainShell(
        viewModel = viewModel,
        state = state,
        currentLang = currentLang,
        onLanguageChange = onLanguageChange,
        onOpenUrl = onOpenUrl,
        onLoggedOut = onLoggedOut,
        killSwitch = killSwitch,
        killSwitchEnabled = killSwitchEnabled,
        autoUpdate = autoUpdate,
        preferences = preferences,
    )
}

// Draws the content, then a 1dp line across its top edge.
private fun drawTopLine(
    navTopLine: Color,
    drawScope: ContentDrawScope,
) {
    // Content is drawn first so the line paints on top of it.
    drawScope.drawContent()
    // 1.dp is converted with the scope's density. The line is centered half a stroke below the top
    // edge so its full width lies inside the bar. Example at density 2: the stroke is 2 px, drawn
    // at y = 1 px from x 0 to the bar's width.
    val stroke = drawScope.run { 1.dp.toPx() }
    drawScope.drawLine(
        color = navTopLine,
        start = Offset(0f, stroke / 2f),
        end = Offset(drawScope.size.width, stroke / 2f),
        strokeWidth = stroke,
    )
}

/**
 * Icon and label helpers pair each tab with its localized string; each icon reuses the label text
 * as its content description.
 */
@Composable
private fun homeTabIcon(strings: Strings) {
    Icon(shieldIcon, strings.homeTab)
}

@Composable
private fun homeTabLabel(strings: Strings) {
    Text(strings.homeTab)
}

@Composable
private fun premiumIcon(strings: Strings) {
    Icon(crownIcon, strings.navPremium)
}

@Composable
private fun premiumLabel(strings: Strings) {
    Text(strings.navPremium)
}

@Composable
private fun subscriptionIcon(strings: Strings) {
    Icon(subscriptionIcon, strings.subscription)
}

@Composable
private fun subscriptionLabel(s: Strings) {
    Text(s.subscription)
}

@Composable
private fun settingsTabIcon(s: Strings) { Icon(settingsIcon, s.settings) }

@Composable
private fun settingsTabLabel(s: Strings) {
    Text(s.settings)
}

// The bar under the tabs MainShell routes; like mainShellBody it hides on the home tab while a
// connection comes up. Premium goes through onOpenPremium, which also loads the plans.
@Composable
internal fun DesktopBottomNav(
    state: UiState,
    strings: Strings,
    currentTab: String,
    topLineColor: Color,
    itemColors: NavigationBarItemColors,
    onOpenPremium: () -> Unit,
    onTabChange: (String) -> Unit,
) {
    // Returns before composing anything on the home tab while connecting, so the Scaffold's bottom
    // slot stays empty.
    if (currentTab == TAB_HOME && state.connecting) return
    // The modifier draws the top border through drawTopLine after the bar's own content.
    NavigationBar(Modifier.drawWithContent { drawTopLine(topLineColor, this) }, containerColor = Brand.surface, contentColor = Brand.textPrimary) {
        NavigationBarItem(currentTab == TAB_HOME, { onTabChange(TAB_HOME) }, icon = { homeTabIcon(strings) }, label = { homeTabLabel(strings) }, colors = itemColors)
        // Premium's click goes to onOpenPremium instead of onTabChange, so the plans load on every
        // press.
        NavigationBarItem(currentTab == TAB_PREMIUM, onOpenPremium, icon = { premiumIcon(strings) }, label = { premiumLabel(strings) }, colors = itemColors)
        // This bar has only home, premium and settings; the subscription item appears only in
        // navBarItems.
        NavigationBarItem(currentTab == TAB_SETTINGS, { onTabChange(TAB_SETTINGS) }, icon = { settingsTabIcon(strings) }, label = { settingsTabLabel(strings) }, colors = itemColors)
    }
}

/**
 * Four-item bar content that reads and writes a shared tab holder. The subscription item refreshes
 * device usage, the slot quote and the premium plans before switching tabs.
 */
@Composable
private fun RowScope.navBarItems(
    navItemColors: NavigationBarItemColors,
    openPremiumTab: () -> Unit,
    viewModel: MainViewModel,
    tab: MutableState<String>,
    s: Strings,
) {
    // Selection is recomputed from the holder on each composition; reading it here subscribes this
    // scope to tab changes.
    val homeSelected = readTab(tab) == TAB_HOME
    val onHome = remember { { writeTab(tab, TAB_HOME) } }
    NavigationBarItem(
        homeSelected,
        onHome,
        icon = { homeTabIcon(s) },
        label = { homeTabLabel(s) },
        colors = navItemColors,
    )
    val premiumSelected = readTab(tab) == TAB_PREMIUM
    val onPremium = remember(openPremiumTab) { { openPremiumTab() } }
    NavigationBarItem(
        premiumSelected,
        onPremium,
        icon = { premiumIcon(s) },
        label = { premiumLabel(s) },
        colors = navItemColors,
    )
    val subscriptionSelected = readTab(tab) == TAB_SUBSCRIPTION
    // The three loads are started before the tab changes, and their results arrive later through
    // the view model state.
    val onSubscription = remember(viewModel) {
        {
            viewModel.refreshDeviceUsage()
            viewModel.loadSlotQuote()
            viewModel.loadPremiumPlans()
            writeTab(tab, TAB_SUBSCRIPTION)
        }
    }
    NavigationBarItem(
        subscriptionSelected,
        onSubscription,
        icon = { subscriptionIcon(s) },
        label = { subscriptionLabel(s) },
        colors = navItemColors,
    )
    val settingsSelected = readTab(tab) == TAB_SETTINGS
    val onSettings = remember { { writeTab(tab, TAB_SETTINGS) } }
    NavigationBarItem(
        settingsSelected,
        onSettings,
        icon = { settingsTabIcon(s) },
        label = { settingsTabLabel(s) },
        colors = navItemColors,
    )
}

/**
 * Bar variant that takes the top-line color as a packed Long and rebuilds it with Color(Long); the
 * draw lambda is remembered per that value.
 */
@Composable
private fun mainShellBody(
    state: UiState,
    navTopLine: Long,
    tab: MutableState<String>,
    navItemColors: NavigationBarItemColors,
    openPremiumTab: () -> Unit,
    viewModel: MainViewModel,
    s: Strings,
) {
    // The navigation bar is hidden on the home tab while a connection is being established.
    if (!(readTab(tab) == TAB_HOME && state.connecting)) {
        val surface = Brand.surface
        val textPrimary = Brand.textPrimary
        val drawNavTop = remember(navTopLine) { { scope: ContentDrawScope -> drawTopLine(Color(navTopLine), scope) } }
        NavigationBar(
            modifier = Modifier.drawWithContent(drawNavTop),
            containerColor = surface,
            contentColor = textPrimary,
        ) {
            navBarItems(navItemColors, openPremiumTab, viewModel, tab, s)
        }
    }
}

/**
 * Launches the kill-switch write in the given scope; a null setting makes the launched block do
 * nothing.
 */
private fun onKillSwitchChanged(
    scope: CoroutineScope,
    killSwitch: KillSwitchSetting?,
    enabled: Boolean,
) {
    scope.launch { killSwitch?.setEnabled(enabled) }
}

/**
 * Same pattern for auto-update: launched in the given scope, and a no-op when the setting is null.
 */
private fun onAutoUpdateChanged(
    scope: CoroutineScope,
    autoUpdate: AutoUpdateSetting?,
    enabled: Boolean,
) {
    scope.launch { autoUpdate?.setEnabled(enabled) }
}

/**
 * Writes directly, without a coroutine; null preferences make it a no-op.
 */
private fun onCrashReportsChanged(
    preferences: FileDevicePreferences?,
    enabled: Boolean,
) {
    preferences?.setCrashReportsEnabled(enabled)
}

// Shows the login, register, OTP, reset or gate screen for the current auth screen name.
@Composable
private fun AuthGate(
    authScreen: String,
    authState: AuthUiState,
    authViewModel: DesktopAuthViewModel,
    telegramViewModel: DesktopTelegramLoginViewModel,
    telegramState: TelegramLoginUiState,
    signInRequired: Boolean,
    onContinueWithoutAccount: () -> Unit,
    otpEmail: String,
    resetEmail: String,
    onOpenUrl: (String) -> Unit,
    setAuthScreen: (String) -> Unit,
) {
    // Starts once when the gate enters composition. The object from TelegramLoginDisposable is the
    // effect's result, and its dispose runs when the gate leaves, for instance when a login swaps
    // in MainShell.
    DisposableEffect(Unit) {
        TelegramLoginDisposable(telegramViewModel)
    }

    // Going back from OTP to register, or from reset confirm to reset request, does not clear
    // errors; most other moves call clearError first. Gate actions that leave the Telegram flow
    // cancel it first, while onStartTelegram starts it.
    when (authScreen) {
        "reset_request" -> ResetRequestScreen(
            state = authState,
            onRequest = authViewModel::requestReset,
            onBack = { authViewModel.clearError(); setAuthScreen("login_email") },
        )
        "register" -> RegisterScreen(
            state = authState,
            onRegister = authViewModel::register,
            onOpenLogin = { authViewModel.clearError(); setAuthScreen("login_email") },
            onOpenUrl = onOpenUrl,
            onBack = { authViewModel.clearError(); setAuthScreen("login_email") },
        )
        "otp" -> OtpScreen(
            state = authState,
            email = otpEmail,
            onVerify = { code -> authViewModel.verify(otpEmail, code) },
            onResend = authViewModel::resend,
            onBack = { setAuthScreen("register") },
        )
        "login_email" -> EmailLoginScreen(
            state = authState,
            onLogin = authViewModel::login,
            onOpenRegister = { authViewModel.clearError(); setAuthScreen("register") },
            onOpenReset = { authViewModel.clearError(); setAuthScreen("reset_request") },
            onBack = { authViewModel.clearError(); setAuthScreen("gate") },
            onBackToChoice = { authViewModel.clearError(); setAuthScreen("gate") },
        )
        "reset_confirm" -> ResetConfirmScreen(
            state = authState,
            email = resetEmail,
            onConfirm = { code, password -> authViewModel.confirmReset(resetEmail, code, password) },
            onResend = { authViewModel.requestReset(resetEmail) },
            onBack = { setAuthScreen("reset_request") },
        )
        else -> AuthGateScreen(
            state = authState,
            onLoginGoogle = {
                telegramViewModel.cancel()
                authViewModel.clearError()
                authViewModel.loginWithGoogle()
            },
            onLoginYandex = {
                telegramViewModel.cancel()
                authViewModel.clearError()
                authViewModel.loginWithYandex()
            },
            onStartTelegram = {
                authViewModel.clearError()
                telegramViewModel.start()
            },
            onChooseOtherMethod = { telegramViewModel.cancel(); authViewModel.clearError(); setAuthScreen("login_email") },
            onOpenUrl = onOpenUrl,
            googleAvailable = authViewModel.googleAvailable,
            yandexAvailable = authViewModel.yandexAvailable,
            telegramAvailable = telegramViewModel.available,
            telegramState = telegramState,
            signInRequired = signInRequired,
            onContinueWithoutAccount = {
                telegramViewModel.cancel()
                authViewModel.clearError()
                onContinueWithoutAccount()
            },
        )
    }
}

/**
 * Read and write pairs over MutableState holders, used by the free helper functions above; each is
 * a plain value access.
 */
private fun readTab(tab: MutableState<String>) = tab.value
private fun writeTab(tab: MutableState<String>, value: String) { tab.value = value }

private fun readAboutOpen(aboutOpen: MutableState<Boolean>) = aboutOpen.value
private fun writeAboutOpen(aboutOpen: MutableState<Boolean>, value: Boolean) { aboutOpen.value = value }

private fun readReferralOpen(referralOpen: MutableState<Boolean>) = referralOpen.value
private fun writeReferralOpen(referralOpen: MutableState<Boolean>, value: Boolean) { referralOpen.value = value }

private fun readLanguageOpen(languageOpen: MutableState<Boolean>) = languageOpen.value
private fun writeLanguageOpen(languageOpen: MutableState<Boolean>, value: Boolean) { languageOpen.value = value }

private fun readThemeOpen(themeOpen: MutableState<Boolean>) = themeOpen.value
private fun writeThemeOpen(themeOpen: MutableState<Boolean>, value: Boolean) { themeOpen.value = value }

private fun readLocationsOpen(locationsOpen: MutableState<Boolean>) = locationsOpen.value
private fun writeLocationsOpen(locationsOpen: MutableState<Boolean>, value: Boolean) { locationsOpen.value = value }

private fun readDevicesOpen(devicesOpen: MutableState<Boolean>) = devicesOpen.value
private fun writeDevicesOpen(devicesOpen: MutableState<Boolean>, value: Boolean) { devicesOpen.value = value }

private fun readSlotOpen(slotOpen: MutableState<Boolean>) = slotOpen.value
private fun writeSlotOpen(slotOpen: MutableState<Boolean>, value: Boolean) { slotOpen.value = value }

private fun readPromoOpen(promoOpen: MutableState<Boolean>) = promoOpen.value
private fun writePromoOpen(promoOpen: MutableState<Boolean>, value: Boolean) { promoOpen.value = value }

private fun readDomainsOpen(domainsOpen: MutableState<Boolean>) = domainsOpen.value
private fun writeDomainsOpen(domainsOpen: MutableState<Boolean>, value: Boolean) { domainsOpen.value = value }

private fun readSlotFromDevices(slotFromDevices: MutableState<Boolean>) = slotFromDevices.value
private fun writeSlotFromDevices(slotFromDevices: MutableState<Boolean>, value: Boolean) { slotFromDevices.value = value }

private fun readReportMessage(reportMessage: MutableState<String>) = reportMessage.value
fun writeReportMessage(reportMessage: MutableState<String>, value: String) { reportMessage.value = value }

@Composable
private fun RowScope.copyButtonLabel(s: Strings) = Text(s.copyCommand)
@Composable
private fun copyButton(command: String, s: Strings) {
    // remember(command) rebuilds the click handler only when the command text changes.
    TextButton(onClick = remember(command) { { copyToClipboard(command) } }) { copyButtonLabel(s) }
}
@Composable
private fun RowScope.cancelButtonLabel(s: Strings) = Text(s.cancel)
@Composable
private fun cancelButton(serviceInstallCommand: MutableState<String?>, s: Strings) {
    // Clearing the holder hides the dialog, because App shows it only while the value is non-null.
    TextButton(onClick = remember { { serviceInstallCommand.value = null } }) { cancelButtonLabel(s) }
}
@Composable
private fun serviceInstallTitle(s: Strings) = Text(s.serviceInstallFailedTitle)
@Composable
private fun serviceInstallFailedMessage(s: Strings, command: String) = Text(s.serviceInstallFailedText(command))

/**
 * Launches openUrl in the given scope and returns at once; openLinkB below does the same.
 */
private fun openLinkA(scope: kotlinx.coroutines.CoroutineScope, url: String) { scope.launch { openUrl(url) } }

/**
 * Writes the new auth screen name into its holder, which AuthGate then reads to pick the screen.
 */
private fun authScreenChanged(authScreen: MutableState<String>, it: String) { authScreen.value = it }
private fun openLinkB(scope: kotlinx.coroutines.CoroutineScope, url: String) { scope.launch { openUrl(url) } }
