package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

import app.alrinor.vpn.desktop.service.KillSwitchSetting
import app.alrinor.vpn.desktop.storage.FileDevicePreferences
import app.alrinor.vpn.desktop.update.AutoUpdateSetting
import app.alrinor.vpn.ui.MainViewModel
import app.alrinor.vpn.ui.UiState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

@Composable
private fun RowScope.navBarItems(
    navItemColors: NavigationBarItemColors,
    openPremiumTab: () -> Unit,
    viewModel: MainViewModel,
    tab: MutableState<String>,
    s: Strings,
) {
    val homeSelected = tabValue(tab) == "home"
    // Cached without a key, so it keeps writing to the tab state seen on first composition;
    // callers must pass the same MutableState every time.
    val onHome = remember { { setTab(tab, "home") } }
    NavigationBarItem(
        homeSelected,
        onHome,
        icon = { homeIcon(s) },
        label = { homeLabel(s) },
        colors = navItemColors,
    )
    val premiumSelected = tabValue(tab) == "premium"
    // The premium item does not set the tab itself; it calls openPremiumTab, and is re-keyed so a
    // new callback replaces the cached one.
    val onPremium = remember(openPremiumTab) { { openPremiumTab() } }
    NavigationBarItem(
        premiumSelected,
        onPremium,
        icon = { premiumIcon(s) },
        label = { premiumLabel(s) },
        colors = navItemColors,
    )
    val subscriptionSelected = tabValue(tab) == "subscription"
    // Each click reloads device usage, the slot quote and premium plans before selecting the tab,
    // even if it is already selected. Keyed on viewModel so a new model gets a new handler.
    val onSubscription = remember(viewModel) {
        {
            viewModel.refreshDeviceUsage()
            viewModel.loadSlotQuote()
            viewModel.loadPremiumPlans()
            setTab(tab, "subscription")
        }
    }
    NavigationBarItem(
        subscriptionSelected,
        onSubscription,
        icon = { subscriptionIcon(s) },
        label = { subscriptionLabel(s) },
        colors = navItemColors,
    )
    val settingsSelected = tabValue(tab) == "settings"
    val onSettings = remember { { setTab(tab, "settings") } }
    NavigationBarItem(
        settingsSelected,
        onSettings,
        icon = { settingsTabIcon(s) },
        label = { settingsTabLabel(s) },
        colors = navItemColors,
    )
}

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
    if (!(tabValue(tab) == "home" && state.connecting)) {
        val surface = Brand.surface
        val textPrimary = Brand.textPrimary
        // Keyed on navTopLine so the draw lambda is rebuilt only when that value changes.
        val drawNavTop = remember(navTopLine) { { scope: ContentDrawScope -> drawNavTopLine(navTopLine, scope) } }
        NavigationBar(
            modifier = Modifier.drawWithContent(drawNavTop),
            containerColor = surface,
            contentColor = textPrimary,
        ) {
            navBarItems(navItemColors, openPremiumTab, viewModel, tab, s)
        }
    }
}

private fun onKillSwitchChanged(
    scope: CoroutineScope,
    killSwitch: KillSwitchSetting?,
    enabled: Boolean,
) {
    // With a null setting the launched coroutine does nothing.
    scope.launch { killSwitch?.updateKillSwitch(enabled) }
}

private fun onAutoUpdateChanged(
    scope: CoroutineScope,
    autoUpdate: AutoUpdateSetting?,
    enabled: Boolean,
) {
    scope.launch { autoUpdate?.updateAutoUpdate(enabled) }
}

private fun onCrashReportsChanged(
    preferences: FileDevicePreferences?,
    enabled: Boolean,
) {
    // Written directly, without a coroutine; a null preferences object drops the change.
    preferences?.crashReportsEnabled = enabled
}
