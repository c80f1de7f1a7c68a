/*
 * Runs the desktop sign-in, registration, OTP verification and password-reset actions against
 * AuthGateway, exposing a loading/error state plus one-shot navigation events. Each public action
 * wraps a suspend block in execute, which sets loading, runs the block in a Main-dispatched
 * coroutine, and either clears loading or records a mapped AuthError. Blocking gateway calls are
 * moved to Dispatchers.IO. An event is emitted only after the gateway call returns without
 * throwing, so a failure yields an error state and no event.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.api.ApiException
import app.alrinor.vpn.auth.AuthGateway
import app.alrinor.vpn.desktop.auth.GoogleLoopbackSignIn
import app.alrinor.vpn.desktop.auth.YandexLoopbackSignIn
import app.alrinor.vpn.logging.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Desktop-ViewModel экранов аутентификации: вызовы [AuthGateway],
 * состояние лоадера/ошибки и одноразовые события.
 */
class DesktopAuthViewModel internal constructor(
    private val auth: AuthGateway,
    private val googleSignIn: GoogleLoopbackSignIn? = null,
    private val yandexSignIn: YandexLoopbackSignIn? = null,
) {

    /** Настроен ли вход через Google. */
    val googleAvailable: Boolean get() = googleSignIn?.isConfigured == true

    /** Настроен ли вход через Яндекс. */
    val yandexAvailable: Boolean get() = yandexSignIn?.isConfigured == true
    /**
     * SupervisorJob keeps one failed action from cancelling the scope, so later actions can still
     * launch. Main makes state updates and event emission run on the UI thread.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Main,
    )

    /**
     * Shared by every action: there is one loading flag and one error slot for all operations.
     */
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state

    /**
     * With no replay and no buffer, an event emitted while nobody collects is dropped. With a
     * collector, emit suspends until it receives the event.
     */
    private val _events = MutableSharedFlow<AuthEvent>()
    val events: SharedFlow<AuthEvent> = _events

    sealed interface AuthEvent {
        /** Регистрация требует подтверждения по OTP. */
        data class OtpRequired(val email: String) : AuthEvent

        /** Вход успешен. */
        data object LoggedIn : AuthEvent

        /** Код восстановления отправлен. */
        data class ResetCodeSent(val email: String) : AuthEvent

        /** Пароль сброшен. */
        data object PasswordReset : AuthEvent
    }

    /** Вход без аккаунта: сессия устройства. */
    fun continueWithoutAccount() = execute {
        // The IO call runs first; if it throws, the emit below is skipped and execute records the
        // error.
        withContext(Dispatchers.IO) { auth.continueWithoutAccount() }
        _events.emit(AuthEvent.LoggedIn)
    }

    fun login(email: String, password: String) = execute {
        withContext(Dispatchers.IO) { auth.loginEmail(email, password) }
        _events.emit(AuthEvent.LoggedIn)
    }

    /**
     * Вход через Google: получаем результат от [GoogleLoopbackSignIn]
     * и передаём id-токен и email в [AuthGateway].
     */
    fun loginWithGoogle() = execute {
        // If no Google helper was injected, error throws
        // IllegalStateException("google_not_configured"). No branch in toAuthError matches it, so
        // it becomes AuthError.GENERIC.
        val signIn = googleSignIn ?: error("google_not_configured")
        // The loopback sign-in runs on the Main-dispatched coroutine, outside the IO block that
        // wraps only the gateway call.
        val result = signIn.signIn()
        withContext(Dispatchers.IO) {
            auth.signInWithGoogle(result.idToken, result.email)
        }
        _events.emit(AuthEvent.LoggedIn)
    }

    /**
     * Вход через Яндекс: зеркало [loginWithGoogle], в [AuthGateway] уходят
     * `code`, `code_verifier` и `redirect_uri`.
     */
    fun loginWithYandex() = execute {
        // Same fallback as Google: a missing helper throws and maps to GENERIC.
        val signIn = yandexSignIn ?: error("yandex_not_configured")
        val result = signIn.signIn()
        withContext(Dispatchers.IO) {
            auth.signInWithYandex(
                code = result.code,
                codeVerifier = result.codeVerifier,
                redirectUri = result.redirectUri,
            )
        }
        _events.emit(AuthEvent.LoggedIn)
    }

    fun register(email: String, password: String) = execute {
        val challenge = withContext(Dispatchers.IO) { auth.registerEmail(email, password) }
        // The challenge may be null; then the email the user typed is carried into the OTP event.
        _events.emit(AuthEvent.OtpRequired(challenge?.email ?: email))
    }

    fun verify(email: String, code: String) = execute {
        withContext(Dispatchers.IO) { auth.verifyEmail(email, code) }
        _events.emit(AuthEvent.LoggedIn)
    }

    /**
     * Emits no event; success only clears loading.
     */
    fun resend() = execute { withContext(Dispatchers.IO) { auth.resendCode() } }

    fun requestReset(email: String) = execute {
        val challenge = withContext(Dispatchers.IO) { auth.requestPasswordReset(email) }
        // As in register, a null challenge falls back to the entered email.
        _events.emit(AuthEvent.ResetCodeSent(challenge?.email ?: email))
    }

    fun confirmReset(email: String, code: String, newPassword: String) = execute {
        withContext(Dispatchers.IO) { auth.confirmPasswordReset(email, code, newPassword) }
        _events.emit(AuthEvent.PasswordReset)
    }

    /**
     * Only resets error; loading is left as it is.
     */
    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    /** Обвязка действий: лоадер + маппинг ошибок. */
    private fun execute(block: suspend () -> Unit) {
        scope.launch {
            // Clearing error here hides a previous failure while the new action runs.
            _state.update { it.copy(loading = true, error = null) }
            runCatching { block() }
                .onSuccess { _state.update { st -> st.copy(loading = false) } }
                .onFailure { e ->
                    AppLog.w(TAG, "auth action failed", e)
                    // Loading is cleared on both paths, so the UI never stays stuck in loading
                    // after a failure.
                    _state.update { st -> st.copy(loading = false, error = e.toAuthError()) }
                }
        }
    }

    /** Маппинг ошибок на [AuthError]. */
    private fun Throwable.toAuthError(): AuthError {
        // Status checks come before message checks. For example, an ApiException with status 409
        // and code "password_already_set" gives PASSWORD_ALREADY_SET, and any other 409 code gives
        // ACCOUNT_CONFLICT.
        return when {
            this is ApiException && statusCode == 401 -> AuthError.INVALID_CREDENTIALS
            this is ApiException && statusCode == 409 -> when (apiErrorCode()) {
                "email_already_in_use" -> AuthError.EMAIL_TAKEN
                "telegram_login_conflict" -> AuthError.TELEGRAM_CONFLICT
                "password_already_set" -> AuthError.PASSWORD_ALREADY_SET
                else -> AuthError.ACCOUNT_CONFLICT
            }
            this is ApiException && statusCode == 400 -> when (apiErrorCode()) {
                "weak_password" -> AuthError.WEAK_PASSWORD
                "verified_email_required" -> AuthError.VERIFIED_EMAIL_REQUIRED
                else -> AuthError.BAD_REQUEST
            }
            this is ApiException && statusCode == 429 -> AuthError.TOO_MANY
            this is ApiException && statusCode == 503 -> AuthError.PROVIDER_UNAVAILABLE
            // Reached by any non-ApiException, or an ApiException with an unlisted status such as
            // 500, whose message is then compared.
            message == "verify_failed" -> AuthError.VERIFY_FAILED
            message == "reset_failed" -> AuthError.RESET_FAILED
            message == "password_set_failed" -> AuthError.PASSWORD_SET_FAILED
            else -> AuthError.GENERIC
        }
    }

    private companion object {
        /**
         * Log tag used by the failure warning in execute.
         */
        const val TAG = "DesktopAuth"
    }
}
