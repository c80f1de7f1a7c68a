package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.alrinor.vpn.desktop.service.KillSwitchSetting
import app.alrinor.vpn.desktop.storage.FileDevicePreferences
import app.alrinor.vpn.desktop.update.AutoUpdateSetting
import app.alrinor.vpn.ui.MainViewModel
import app.alrinor.vpn.ui.UiEvent
import app.alrinor.vpn.ui.UiState
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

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
    val scope = rememberCoroutineScope()
    // флаг берётся flow'ом (StateFlow из AutoUpdateSetting); null без autoUpdate.
    val autoUpdateEnabled: Boolean? = autoUpdate?.enabled?.collectAsState()?.value
    // opt-in тумблер краш-репорта; flow даёт мгновенный ре-рендер тумблера в шелле.
    val crashReportsEnabled: Boolean? = preferences?.crashReportsEnabled?.collectAsState()?.value

    // state'ы открытых overlay-экранов, каждый — простой Boolean.
    var tab by remember { mutableStateOf("home") }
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
    var reportMessage by remember { mutableStateOf<String?>(null) }
    // LaunchedEffect(Unit) starts once and never restarts. Reading strings through sNow means a
    // report result arriving after a language change uses the current strings, not the ones
    // captured at launch.
    val sNow = rememberUpdatedState(s)
    LaunchedEffect(Unit) {
        viewModel.events
            .filterIsInstance<UiEvent.ReportSent>()
            .collect { ev ->
                reportMessage = if (ev.ok) sNow.value.reportSent else sNow.value.reportFailed
            }
    }
    // открыть таб Premium с подгрузкой планов
    val openPremiumTab = remember(viewModel) { { viewModel.loadPremiumPlans(); tab = "premium" } }

    // Overlay flags are checked in this fixed order, and the first one that is true renders its
    // screen and returns. If two flags are ever true at once, the later one stays hidden until the
    // earlier one closes. The tab Scaffold is only reached when every flag is false.
    if (locationsOpen) {
        val onLocationSelect = remember(viewModel) {
            { name: String ->
                viewModel.onLocationChanged(name)
                locationsOpen = false
            }
        }
        val onToggleFavorite = remember(viewModel) { { name: String -> viewModel.toggleFavoriteServer(name) } }
        // The overlay flag is cleared before switching the tab, otherwise the overlay would keep
        // covering the Premium tab.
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
        return
    }

    if (slotOpen) {
        val onBuySlot1 = remember(viewModel) { { viewModel.buySlot(1) } }
        val onBuySlot2 = remember(viewModel) { { viewModel.buySlot(2) } }
        val onOpenPremiumFromSlot = remember(openPremiumTab) {
            {
                slotOpen = false
                openPremiumTab()
            }
        }
        // This reads slotFromDevices when the button is pressed, not when the lambda was
        // remembered, so no key is needed. Back returns to DevicesScreen only when the slot screen
        // was entered from there.
        val onSlotBack = remember {
            {
                slotOpen = false
                // если вызвали из DevicesScreen — вернёмся туда
                if (slotFromDevices) {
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
            onBuySlot = onBuySlot1,
            onBuySlot2 = onBuySlot2,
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

    if (devicesOpen) {
        // The quote is requested and slotFromDevices is set before the flags switch screens, so
        // BuySlotScreen's back action returns here.
        val onBuySlotFromDevices = remember(viewModel) {
            {
                viewModel.loadSlotQuote()
                slotFromDevices = true
                devicesOpen = false
                slotOpen = true
            }
        }
        // Reload also fetches the slot quote, because DevicesScreen shows state.slot?.offer next
        // to the device list.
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

    if (promoOpen) {
        val onCodeChanged = remember(viewModel) { { code: String -> viewModel.applyClaimedPromoCode(code) } }
        val onClosePromo = remember { { promoOpen = false } }
        PromoCodeScreen(
            claimedPromoCode = state.claimedPromoCode,
            isPremium = state.isPremium,
            onCodeChanged = onCodeChanged,
            onClose = onClosePromo,
        )
        return
    }

    if (domainsOpen) {
        // The domain rule error is cleared on close, so reopening the screen does not show an old
        // error.
        val onCloseDomains = remember(viewModel) { { viewModel.clearDomainRuleError(); domainsOpen = false } }
        DomainBypassScreen(
            domains = state.bypassDomains,
            error = state.domainRuleError,
            onAddDomain = viewModel::addBypassDomain,
            onRemoveDomain = viewModel::removeBypassDomain,
            onClearError = viewModel::clearDomainRuleError,
            onClose = onCloseDomains,
        )
        return
    }

    if (languageOpen) {
        val onCloseLanguage = remember { { languageOpen = false } }
        LanguageScreen(
            currentLang = currentLang,
            onLanguageChange = onLanguageChange,
            onClose = onCloseLanguage,
        )
        return
    }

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
        val onIssueReferral = remember(viewModel) { { viewModel.issueReferralCode() } }
        val onReferralCode = remember { { code: String -> appendClipboard(code) } }
        val onCloseReferral = remember { { referralOpen = false } }
        ReferralScreen(
            state = state,
            onIssueReferral = onIssueReferral,
            onCopy = onReferralCode,
            onClose = onCloseReferral,
        )
        return
    }

    if (aboutOpen) {
        val onCheckForUpdate = remember(viewModel) { { viewModel.checkForUpdate(true) } }
        // форма «Сообщить об ошибке»; результат прилетит через viewModel.events выше.
        val onReportClick = remember(viewModel) {
            {
                // Clearing the previous result before sending means a stale success or failure
                // text is never shown while a new report is in flight.
                reportMessage = null
                viewModel.sendReport()
            }
        }
        val onCloseAbout = remember {
            {
                // The report message is cleared on close, so reopening About starts without the
                // last result.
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

    // The indicator tint is slightly stronger on the dark theme: alpha 0.16 versus 0.12 on the
    // light one.
    val navItemColors = NavigationBarItemDefaults.colors(
        selectedIconColor = Brand.blueText,
        selectedTextColor = Brand.blueText,
        indicatorColor = Brand.blueText.copy(alpha = if (Brand.isDark) 0.16f else 0.12f),
        unselectedIconColor = Brand.textMuted,
        unselectedTextColor = Brand.textMuted,
    )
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
        // scope.launch returns a Job, so the explicit Unit makes the lambda fit (Boolean) -> Unit.
        // The launch runs in MainShell's scope and is cancelled if MainShell leaves composition.
        val onKillSwitchToggle = remember(killSwitch) {
            { enabled: Boolean ->
                scope.launch { killSwitch.setEnabled(enabled) }
                Unit
            }
        }
        val onLogoutClick = remember(viewModel) {
            {
                // The view model logs out before the caller is told, so onLoggedOut runs after
                // logout has been started.
                viewModel.logout()
                onLoggedOut()
            }
        }
        // Opening the slot screen from settings clears slotFromDevices. Otherwise a leftover true
        // would send back to DevicesScreen.
        val onOpenSlot = remember(viewModel) {
            {
                viewModel.loadSlotQuote()
                slotFromDevices = false
                slotOpen = true
            }
        }
        val onOpenDevices = remember(viewModel) { { viewModel.loadDevices(); devicesOpen = true } }
        val onBackToVpn = remember { { tab = "home" } }
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Only "home", "premium" and "settings" render anything. Any other tab value leaves
            // the column empty, because the when has no else branch.
            when (tab) {
                "home" -> HomeScreen(
                    state = state,
                    onConnectToggle = onConnectToggle,
                    onOpenPremium = openPremiumTab,
                    onOpenPromo = onOpenPromo,
                    onSelectLocation = onOpenLocations,
                )
                "premium" -> PremiumScreen(
                    state = state,
                    lang = currentLang.locale,
                    onBuyPlan = viewModel::buyPremiumPlan,
                    onBack = onBackToVpn,
                )
                "settings" -> SettingsScreen(
                    state = state,
                    currentLang = currentLang,
                    killSwitchEnabled = killSwitchEnabled,
                    onOpenAbout = { aboutOpen = true },
                    onOpenReferral = { referralOpen = true },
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
                    onSetAutoUpdate = { autoUpdate?.setEnabled(it) },
                    onCheckUpdate = { viewModel.checkForUpdate(true) },
                    // opt-in тумблер краш-репорта.
                    crashReportsEnabled = crashReportsEnabled,
                    onSetCrashReports = { preferences?.setCrashReportsEnabled(it) },
                )
            }
        }
    }
}
