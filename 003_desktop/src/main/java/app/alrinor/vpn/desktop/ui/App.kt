package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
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
import app.alrinor.vpn.desktop.service.ServiceInstaller
import app.alrinor.vpn.desktop.storage.FileDevicePreferences
import app.alrinor.vpn.desktop.update.AutoUpdateSetting
import app.alrinor.vpn.ui.MainViewModel

import kotlinx.coroutines.Dispatchers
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
    val viewModelState = viewModel.state.collectAsState()
    val killSwitchEnabledState = killSwitch.enabled.collectAsState()
    val authState = authViewModel.state.collectAsState()
    val telegramState = telegramViewModel.state.collectAsState()
    val scope = rememberCoroutineScope()

    // The auth flow starts on the "gate" screen.
    val authScreenState = remember { mutableStateOf("gate") }
    val otpEmailState = remember { mutableStateOf("") }
    val resetEmailState = remember { mutableStateOf("") }
    // Becomes true once the startup effect below has finished: right away without a
    // stored session, otherwise after the boot refresh wait completes or times out.
    val bootDoneState = remember { mutableStateOf(false) }
    var bootDone by bootDoneState

    // Manual install command shown in a dialog when the service install fails.
    // Null while there is nothing to show.
    val serviceInstallCommandState = remember { mutableStateOf<String?>(null) }
    var serviceInstallCommand by serviceInstallCommandState

    LaunchedEffect(Unit) {
        // Install the service off the main thread, then sync the settings that depend on it.
        val outcome = withContext(Dispatchers.IO) { installServiceOutcome() }
        // Only a failed install shows the manual command; any other outcome leaves the dialog
        // hidden.
        if (outcome is ServiceInstaller.Outcome.Failed) {
            serviceInstallCommand = ServiceInstaller.linuxManualInstallCommand()
        }
        // Skipped when no auto-update setting is passed in.
        autoUpdate?.syncToService()
        killSwitch.healOnStartup()
        // Without a stored session there is no refresh to wait for.
        if (!hasStoredSession) {
            bootDone = true
            return@LaunchedEffect
        }
        // Wait for the first refresh, at most BOOT_WAIT_CEILING_MS.
        viewModel.refresh()
        // On timeout this yields null and the wait is dropped; boot is still marked done, so
        // startup never waits longer than the ceiling.
        withTimeoutOrNull(BOOT_WAIT_CEILING_MS) { awaitBootRefresh(viewModel) }
        bootDone = true
    }

    // The language collector below starts only once, so it reads the language through this holder
    // to see the current value, not the one from the first composition.
    val langNow = rememberUpdatedState(currentLang)
    LaunchedEffect(Unit) {
        // Keyed on Unit, so each collector runs for the whole time App stays composed and is not
        // restarted on recomposition.
        viewModel.events.collect(langEventCollector(viewModel, langNow))
    }

    LaunchedEffect(Unit) {
        telegramViewModel.events.collect(telegramEventCollector(viewModel))
    }

    LaunchedEffect(Unit) {
        authViewModel.events.collect(
            authEventCollector(viewModel, authViewModel, otpEmailState, authScreenState, resetEmailState),
        )
    }

    serviceInstallCommand?.let { cmd ->
        val strings = LocalStrings.current
        AlertDialog(
            onDismissRequest = { serviceInstallCommand = null },
            confirmButton = { serviceInstallConfirm(cmd, strings) },
            dismissButton = { serviceInstallDismiss(serviceInstallCommandState, strings) },
            title = { serviceInstallTitle(strings) },
            text = { serviceInstallText(strings, cmd) },
        )
    }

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
 * 15000 ms, so the boot refresh wait lasts at most 15 seconds.
 */
private const val BOOT_WAIT_CEILING_MS = 15000L
private const val TAB_HOME = "home"
private const val TAB_PREMIUM = "premium"
private const val TAB_SUBSCRIPTION = "subscription"
private const val TAB_SETTINGS = "settings"
