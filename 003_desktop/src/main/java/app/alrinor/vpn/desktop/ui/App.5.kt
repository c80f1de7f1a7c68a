package app.alrinor.vpn.desktop.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp

import app.alrinor.vpn.desktop.service.KillSwitchSetting
import app.alrinor.vpn.desktop.storage.FileDevicePreferences
import app.alrinor.vpn.desktop.update.AutoUpdateSetting
import app.alrinor.vpn.ui.MainViewModel
import app.alrinor.vpn.ui.UiState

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
    // Forwards every argument unchanged to App.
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

private fun selectServerAndClose(
    viewModel: MainViewModel,
    locationsOpen: MutableState<Boolean>,
    id: String,
) {
    // The server is selected before the sheet closes; the selection does not depend on the sheet
    // staying open.
    viewModel.selectServer(id)
    setLocationsOpen(locationsOpen, false)
}

private fun closeLocationsAndOpenPremium(
    openPremiumTab: () -> Unit,
    locationsOpen: MutableState<Boolean>,
) {
    // Locations is closed before switching tabs so the sheet is not left open over the premium
    // tab.
    setLocationsOpen(locationsOpen, false)
    openPremiumTab()
}

/**
 * Forwards every argument unchanged to MainShell. mainShell53, 60, 63, 68, 70, 73, 77 and 81 are
 * identical, so a new MainShell parameter has to be added to each.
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

private fun openPremiumFromSlot(
    openPremiumTab: () -> Unit,
    slotOpen: MutableState<Boolean>,
) {
    // The slot sheet is closed before switching tabs so it is not left open over the premium tab.
    setSlotOpen(slotOpen, false)
    openPremiumTab()
}

private fun closeSlotAndSetDevices(
    slotOpen: MutableState<Boolean>,
    slotFromDevices: MutableState<Boolean>,
    devicesOpen: MutableState<Boolean>,
) {
    setSlotOpen(slotOpen, false)
    // The devices sheet reopens only when the slot sheet was opened from it, so closing the slot
    // returns to where the user came from. Otherwise devices is set closed.
    setDevicesOpen(devicesOpen, isSlotFromDevices(slotFromDevices))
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

private fun claimReferral(
    viewModel: MainViewModel,
    code: String,
) {
    // The code is passed as given, with no trimming or empty check here.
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

private fun clearDomainRuleErrorAndClose(
    viewModel: MainViewModel,
    domainsOpen: MutableState<Boolean>,
) {
    // The sheet closes and its error is cleared, so a later open does not show the previous error.
    setDomainsOpen(domainsOpen, false)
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

private fun reportProblemAndClear(
    viewModel: MainViewModel,
    reportMessage: MutableState<String?>,
) {
    // The message is reset before the report starts. Resetting it after the call would wipe any
    // message the report sets through this same state.
    setReportMessage(reportMessage, null)
    viewModel.reportProblem()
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
    // The content is drawn first so the line paints over it rather than being covered by it.
    drawScope.drawContent()
    // The stroke width comes from the draw scope's density. At density 2, 1dp gives a 2px stroke
    // drawn at y = 1.
    val stroke = drawScope.run { 1.dp.toPx() }
    // A line's stroke is centred on its y, so placing it at half the stroke keeps the whole line
    // inside the top edge instead of half of it falling above the bounds.
    drawScope.drawLine(
        color = navTopLine,
        start = Offset(0f, stroke / 2f),
        end = Offset(drawScope.size.width, stroke / 2f),
        strokeWidth = stroke,
    )
}

@Composable
private fun homeTabIcon(strings: Strings) {
    // The tab label doubles as the icon's content description, which screen readers announce.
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
    // subscriptionIcon here names an image value, not this function. Kotlin resolves a bare name
    // in argument position to a property, not to a function.
    Icon(subscriptionIcon, strings.subscription)
}
