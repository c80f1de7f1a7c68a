package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.alrinor.vpn.desktop.service.KillSwitchSetting
import app.alrinor.vpn.desktop.storage.FileDevicePreferences
import app.alrinor.vpn.desktop.update.AutoUpdateSetting
import app.alrinor.vpn.ui.MainViewModel
import kotlinx.coroutines.launch

@Composable
fun App(
    viewModel: MainViewModel,
    authViewModel: DesktopAuthViewModel,
    telegramViewModel: DesktopTelegramLoginViewModel,
    currentLang: Lang,
    onLanguageChange: (Lang) -> Unit,
    killSwitch: KillSwitchSetting,
    autoUpdate: AutoUpdateSetting,
    preferences: FileDevicePreferences,
) {
    val uiState by viewModel.state.collectAsState()
    // Collected here so MainShell gets both the current value and the setting object it can
    // change.
    val killSwitchEnabled by killSwitch.enabled.collectAsState()
    val authState by authViewModel.state.collectAsState()
    val telegramState by telegramViewModel.state.collectAsState()
    // Starts on "gate"; MainShell's onBackToGate resets it there, so a later logout reopens the
    // gate rather than the last auth sub-screen.
    var authScreen by remember { mutableStateOf("gate") }
    // Held here rather than inside AuthGate, so the values outlive AuthGate leaving composition
    // while the session is active.
    var otpEmail by remember { mutableStateOf("") }
    var resetEmail by remember { mutableStateOf("") }
    var bootDone by remember { mutableStateOf(false) }
    // Tied to App's composition, so a pending openUrl is cancelled if App leaves composition;
    // launching keeps the suspend call out of click handlers.
    val scope = rememberCoroutineScope()

    // Splash while booting, sign-in gate while logged out, main shell otherwise.
    if (!bootDone && !uiState.isLoggedIn) {
        // Splash only while logged out; a logged-in state goes straight to MainShell whatever
        // bootDone holds.
        Box(
            modifier = Modifier.fillMaxSize().background(Brand.background),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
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
        // Shown for every logged-out state once bootDone is true; authScreen picks which
        // sub-screen AuthGate draws.
        AuthGate(
            authScreen = authScreen,
            authState = authState,
            authViewModel = authViewModel,
            telegramViewModel = telegramViewModel,
            telegramState = telegramState,
            signInRequired = uiState.signInRequired,
            onLogout = { viewModel.logout() },
            otpEmail = otpEmail,
            resetEmail = resetEmail,
            onOpenUrl = { url -> scope.launch { openUrl(url) } },
            onAuthScreen = { authScreen = it },
        )
    } else {
        MainShell(
            viewModel = viewModel,
            uiState = uiState,
            currentLang = currentLang,
            onChangeLanguage = onLanguageChange,
            onOpenUrl = { url -> scope.launch { openUrl(url) } },
            onBackToGate = { authScreen = "gate" },
            killSwitch = killSwitch,
            killSwitchEnabled = killSwitchEnabled,
            autoUpdate = autoUpdate,
            preferences = preferences,
        )
    }
}
