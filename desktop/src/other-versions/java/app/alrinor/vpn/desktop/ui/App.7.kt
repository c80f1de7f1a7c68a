/*
 * Renders the main content area of the desktop shell by switching on the tab string held in a
 * shared MutableState and handing each screen the view model methods and callbacks it needs.
 * Sheets and dialogs are opened only indirectly: callbacks set one of the boolean MutableState
 * flags passed in, and this function sets them to true but never clears them. Several callbacks
 * first ask the view model to load data (devices, slot quote, referral) and only then raise the
 * flag. Kill switch, auto update and crash report toggles go to onKillSwitchChanged,
 * onAutoUpdateChanged and onCrashReportsChanged. Logout, logout-all and account deletion each call
 * the view model first and then onLoggedOut.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.alrinor.vpn.desktop.service.KillSwitchSetting
import app.alrinor.vpn.desktop.storage.FileDevicePreferences
import app.alrinor.vpn.desktop.update.AutoUpdateSetting
import app.alrinor.vpn.ui.MainViewModel
import app.alrinor.vpn.ui.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Main shell body: picks a screen from the current tab and wires that screen's callbacks.
@Composable
private fun mainShellContent(
    state: UiState,
    currentLang: Lang,
    viewModel: MainViewModel,
    openPremiumTab: () -> Unit,
    killSwitchEnabled: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    killSwitch: KillSwitchSetting,
    autoUpdateEnabled: Boolean?,
    autoUpdate: AutoUpdateSetting,
    crashReportsEnabled: Boolean?,
    preferences: FileDevicePreferences,
    onLoggedOut: () -> Unit,
    onOpenUrl: (String) -> Unit,
    tabDelegate: androidx.compose.runtime.MutableState<String>,
    languageOpenDelegate: androidx.compose.runtime.MutableState<Boolean>,
    themeOpenDelegate: androidx.compose.runtime.MutableState<Boolean>,
    aboutOpenDelegate: androidx.compose.runtime.MutableState<Boolean>,
    referralOpenDelegate: androidx.compose.runtime.MutableState<Boolean>,
    promoOpenDelegate: androidx.compose.runtime.MutableState<Boolean>,
    domainsOpenDelegate: androidx.compose.runtime.MutableState<Boolean>,
    devicesOpenDelegate: androidx.compose.runtime.MutableState<Boolean>,
    slotFromDevicesDelegate: androidx.compose.runtime.MutableState<Boolean>,
    slotOpenDelegate: androidx.compose.runtime.MutableState<Boolean>,
    locationsOpenDelegate: androidx.compose.runtime.MutableState<Boolean>,
    inset: PaddingValues,
) {
    // The background is applied before the padding, so the brand colour also fills the inset area
    // while the screen content stays inside the inset.
    Box(Modifier.fillMaxSize().background(Brand.background).padding(inset)) {
        // Only "premium", "subscription" and "settings" are matched. Any other value, including an
        // empty string, falls through to HomeScreen, so an unexpected tab value still shows a
        // screen. The subscription screen's slot callback sets slotFromDevicesDelegate to false
        // before raising slotOpenDelegate. The devices callback requests both the device list and
        // the slot quote. The restart callback runs restartDaemon in a coroutine on the given
        // scope instead of on the click handler.
        when (tabDelegate.value) {
            "premium" -> PremiumScreen(
                s = state,
                locale = currentLang.locale,
                onEmailChange = null,
                onPromoChange = viewModel::changePromo,
                onToggleCrypto = viewModel::toggleCrypto,
                onBuy = { viewModel.payInApp(1) },
                onDeposit = { viewModel.payInApp(2) },
                onRefreshRates = viewModel::refreshRates,
                onCopyAddress = viewModel::copyDepositAddress,
                onOpenUrl = onOpenUrl,
            )
            "subscription" -> SubscriptionScreen(
                s = state,
                locale = currentLang.locale,
                onPremium = openPremiumTab,
                onDevices = {
                    viewModel.loadDevices()
                    viewModel.loadSlotQuote()
                    devicesOpenDelegate.value = true
                },
                onSlot = {
                    viewModel.loadSlotQuote()
                    slotFromDevicesDelegate.value = false
                    slotOpenDelegate.value = true
                },
                onReferral = {
                    viewModel.loadReferral()
                    referralOpenDelegate.value = true
                },
                onRefresh = viewModel::loadSubscription,
            )
            "settings" -> SettingsScreen(
                s = state,
                lang = currentLang,
                onLanguageClick = { languageOpenDelegate.value = true },
                onThemeClick = { themeOpenDelegate.value = true },
                onAboutClick = { aboutOpenDelegate.value = true },
                onReferralClick = {
                    viewModel.loadReferral()
                    referralOpenDelegate.value = true
                },
                onPromoClick = { promoOpenDelegate.value = true },
                onDomainsClick = { domainsOpenDelegate.value = true },
                onPremiumClick = openPremiumTab,
                onMtProxy = viewModel::setMtProxy,
                onWebRtcMasker = viewModel::setWebRtcMasker,
                onKillSwitch = killSwitchEnabled,
                onKillSwitchChange = { enabled -> onKillSwitchChanged(scope, killSwitch, enabled) },
                autoUpdate = autoUpdateEnabled,
                onAutoUpdate = { enabled -> onAutoUpdateChanged(scope, autoUpdate, enabled) },
                crashReports = crashReportsEnabled,
                onCrashReports = { enabled -> onCrashReportsChanged(preferences, enabled) },
                onLogout = { viewModel.logout(); onLoggedOut() },
                onLogoutAll = { viewModel.logoutAll(); onLoggedOut() },
                onDeleteAccount = { viewModel.deleteAccount(); onLoggedOut() },
                onDisconnect = viewModel::disconnect,
            )
            else -> HomeScreen(
                s = state,
                locale = currentLang.locale,
                onCta = viewModel::toggleConnect,
                onPing = viewModel::pingAllServers,
                onConnectServer = viewModel::connectToServer,
                onServer = { locationsOpenDelegate.value = true },
                onPremium = openPremiumTab,
                onOpenApp = {
                    scope.launch {
                        // Releasing the kill switch runs on the IO dispatcher, so a slow release
                        // does not block the UI thread. The coroutine suspends here until the
                        // release finishes.
                        withContext(Dispatchers.IO) {
                            killSwitch.releaseBeforeLaunch()
                        }
                        // This call only runs after withContext has returned, so the kill switch
                        // is always released before the app is opened. If releaseBeforeLaunch
                        // throws, this line is skipped and the exception goes to the launching
                        // scope.
                        viewModel.openAlriNorApp()
                    }
                },
                onRefreshStatus = { viewModel.refresh() },
                onSelectMode = viewModel::setMode,
                onSelectChainServer = viewModel::setChainBackendServer,
                onSelectGeoServer = viewModel::setGeoBackendServer,
                onWebRtcMasker = viewModel::setWebRtcMasker,
                onMtProxy = viewModel::setMtProxy,
                onDismissMtProxyPanel = viewModel::dismissMtProxyOfferDismissable,
                onRestart = { scope.launch { restartDaemon() } },
                onOpenUrl = onOpenUrl,
                onReferral = {
                    viewModel.loadReferral()
                    referralOpenDelegate.value = true
                },
            )
        }
    }
}
