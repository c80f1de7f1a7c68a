package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.launch

/**
 * Reading .value during composition subscribes the caller to this state, so every write through
 * these setters recomposes those readers.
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
/**
 * This is the only setter here visible outside the file; the matching reader stays private.
 */
fun writeReportMessage(reportMessage: MutableState<String>, value: String) { reportMessage.value = value }

@Composable
private fun RowScope.copyButtonLabel(s: Strings) = Text(s.copyCommand)
@Composable
private fun copyButton(command: String, s: Strings) {
    // Keying remember on command rebuilds the click lambda whenever the command text changes, so
    // the button never copies an earlier command.
    TextButton(onClick = remember(command) { { copyToClipboard(command) } }) { copyButtonLabel(s) }
}
@Composable
private fun RowScope.cancelButtonLabel(s: Strings) = Text(s.cancel)
@Composable
private fun cancelButton(serviceInstallCommand: MutableState<String?>, s: Strings) {
    // Unkeyed remember is enough here because the lambda captures only the state holder, not its
    // current value.
    TextButton(onClick = remember { { appLambda18(serviceInstallCommand, null) } }) { cancelButtonLabel(s) }
}
@Composable
private fun serviceInstallTitle(s: Strings) = Text(s.serviceInstallFailedTitle)
@Composable
private fun serviceInstallFailedMessage(s: Strings, command: String) = Text(s.serviceInstallFailedText(command))

/**
 * The URL is opened in a coroutine, so the click handler returns at once; cancelling scope also
 * cancels an open that has not finished.
 */
private fun openLinkA(scope: kotlinx.coroutines.CoroutineScope, url: String) { scope.launch { AppWindow.openUrl(url) } }

private fun authScreenChanged(authScreen: MutableState<String>, it: String) { appLambda6(authScreen, it) }
private fun openLinkB(scope: kotlinx.coroutines.CoroutineScope, url: String) { scope.launch { AppWindow.openUrl(url) } }
