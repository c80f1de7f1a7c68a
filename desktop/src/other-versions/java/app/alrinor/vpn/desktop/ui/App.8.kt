/*
 * Chooses one sign-in screen from a string key and wires that screen's callbacks to the auth and
 * Telegram view models. Screens move only by calling setAuthScreen with a new key, while the
 * caller keeps the key and both e-mail addresses. Any key without its own branch, "login"
 * included, shows the login screen. The Telegram flow is reset on dispose, which also runs if the
 * view model instance changes.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

// Routes between the sign-in screens; the current screen and the e-mail addresses are hoisted
// to the caller.
@Composable
fun AuthGate(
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
    // Tear down the Telegram login flow when the auth gate leaves composition.
    DisposableEffect(telegramViewModel) { onDispose { telegramViewModel.reset() } }

    when {
        // Cancelling Telegram login calls the same reset as the dispose hook. Back here sends
        // "login" without resetting auth state.
        authScreen == "email" -> EmailEntryScreen(
            viewModel = authViewModel,
            telegramState = telegramState,
            onSendOtp = { authViewModel.requestOtp(it) },
            onForgotPassword = { setAuthScreen("forgot") },
            onTelegramLogin = { email, botToken -> telegramViewModel.startFlow(email, botToken) },
            onTelegramCancel = telegramViewModel::reset,
            onBack = { setAuthScreen("login") },
        )

        // Verify and resend use the hoisted otpEmail, so the caller must set it before switching
        // to "otp".
        authScreen == "otp" -> OtpScreen(
            email = otpEmail,
            onVerify = { authViewModel.verify(otpEmail, it) },
            onResend = { authViewModel.requestOtp(otpEmail) },
            onBack = { authViewModel.reset(); setAuthScreen("email") },
        )

        // Back resets auth state, then sends "login", which the else branch handles.
        authScreen == "forgot" -> ForgotPasswordScreen(
            viewModel = authViewModel,
            onRequestLink = { authViewModel.requestReset(it) },
            onBack = { authViewModel.reset(); setAuthScreen("login") },
        )

        // Confirm and resend both reuse resetEmail. Back returns to "forgot" after a reset.
        authScreen == "reset_confirm" -> ResetPasswordConfirmScreen(
            email = resetEmail,
            onConfirm = { code, pw -> authViewModel.confirmReset(resetEmail, code, pw) },
            onResend = { authViewModel.requestReset(resetEmail) },
            onBack = { authViewModel.reset(); setAuthScreen("forgot") },
        )

        else -> LoginScreen(
            viewModel = authViewModel,
            onSendOtp = { email -> authViewModel.requestOtp(email) },
            onForgotPassword = { setAuthScreen("forgot") },
            onContinueWithoutAccount = onContinueWithoutAccount,
            serverDown = signInRequired,
            onOpenUrl = onOpenUrl,
        )
    }
}
