/*
 * Applies authentication events to shared Compose state. An OTP or reset-code event stores the
 * email and switches the auth screen key to the matching step. A login refreshes the main view
 * model. A completed password reset clears the auth error and returns the screen to email login.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.runtime.MutableState

import app.alrinor.vpn.ui.MainViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class AuthEventCollector(
    private val viewModel: MainViewModel,
    private val authViewModel: DesktopAuthViewModel,
    private val otpEmail: MutableState<String>,
    private val authScreen: MutableState<String>,
    private val resetEmail: MutableState<String>,
) : FlowCollector<DesktopAuthViewModel.AuthEvent> {
    override suspend fun emit(value: DesktopAuthViewModel.AuthEvent) = when (value) {
        is DesktopAuthViewModel.AuthEvent.OtpRequired -> {
            otpEmail.value = value.email
            authScreen.value = "otp"
        }
        DesktopAuthViewModel.AuthEvent.LoggedIn -> viewModel.refresh()
        is DesktopAuthViewModel.AuthEvent.ResetCodeSent -> {
            resetEmail.value = value.email
            authScreen.value = "reset_confirm"
        }
        DesktopAuthViewModel.AuthEvent.PasswordReset -> {
            authViewModel.clearError()
            authScreen.value = "login_email"
        }
    }
}
