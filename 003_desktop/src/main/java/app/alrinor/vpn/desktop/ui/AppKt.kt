package app.alrinor.vpn.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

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
    // Keyed on Unit, so the effect is set up once when AuthGate enters composition and disposed
    // only when it leaves, not when authScreen changes. The scope is passed on because the lambda
    // must return the result of its onDispose.
    DisposableEffect(Unit) {
        authGateEffect(telegramViewModel, this)
    }

    // Any name not matched here, including "gate", shows the choice screen. Most moves to another
    // screen call clearError first, so an error from one form does not appear on the next. Leaving
    // without an account also cancels a pending Telegram login before handing control back.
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
            onVerify = { code -> authGateOtp(authViewModel, otpEmail, code) },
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
            onConfirm = { code, password -> authGateReset(authViewModel, resetEmail, code, password) },
            onResend = { authViewModel.requestReset(resetEmail) },
            onBack = { setAuthScreen("reset_request") },
        )
        else -> AuthGateScreen(
            state = authState,
            onLoginGoogle = {
                authViewModel.clearError()
                authViewModel.loginWithGoogle()
            },
            onLoginYandex = {
                authViewModel.clearError()
                authViewModel.loginWithYandex()
            },
            onStartTelegram = {
                authViewModel.clearError()
                telegramViewModel.start()
            },
            onChooseOtherMethod = { authViewModel.clearError(); setAuthScreen("login_email") },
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
