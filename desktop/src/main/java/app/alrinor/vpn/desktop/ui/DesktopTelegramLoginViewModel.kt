package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.api.ApiException
import app.alrinor.vpn.auth.AuthGateway
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.ui.MainDispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val TELEGRAM_BOT_LINK = Regex("""https?://(?:t\.me|telegram\.me)/([A-Za-z0-9_]{1,64})\?start=([A-Za-z0-9_-]{1,128})""")

fun telegramAppUrl(botUrl: String): String? {
    // Must match the whole link; any extra query parameter returns null.
    val match = TELEGRAM_BOT_LINK.matchEntire(botUrl.trim()) ?: return null
    val (bot, payload) = match.destructured
    return "tg://resolve?domain=$bot&start=$payload"
}

/**
 * Desktop Telegram login flow: start a login attempt, open the bot so the user
 * can confirm, then poll until the login completes, is rejected, or the
 * attempt's deadline lapses.
 */
class DesktopTelegramLoginViewModel(
    private val auth: AuthGateway,
    private val deviceModel: String?,
    /** Whether Telegram login is offered. */
    private val enabled: Boolean,
    private val dispatchers: MainDispatchers = MainDispatchers(),
) {
    /** Whether the Telegram login button should be shown at all. */
    val available: Boolean get() = enabled

    sealed interface Event {
        /** Open the bot URL in the user's browser so they can grant consent. */
        data class OpenBot(val url: String, val appUrl: String?) : Event

        /** Telegram login finished. */
        data object LoggedIn : Event
    }

    /**
     * The supervisor keeps one failed attempt from cancelling the scope, so later calls to start
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.main)

    private val _state = MutableStateFlow(TelegramLoginUiState())
    val state: StateFlow<TelegramLoginUiState> = _state

    private val _events = MutableSharedFlow<Event>()
    val events: SharedFlow<Event> = _events

    private var job: Job? = null

    /** Starts the Telegram login: start an attempt, open the bot, then poll. */
    fun start() {
        // A fresh start replaces any running attempt, so two poll loops never write state at the
        // same time.
        job?.cancel()
        job = scope.launch {
            _state.value = TelegramLoginUiState(starting = true)
            val attempt = try {
                withContext(dispatchers.io) { auth.startTelegramLogin(deviceModel) } ?: error("telegram_start_failed")
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                AppLog.w(TAG, "telegram login could not be started", t)
                _state.value = TelegramLoginUiState(error = t.toAuthError())
                return@launch
            }

            // Awaiting consent in the browser.
            _state.value = TelegramLoginUiState(awaiting = true)
            AppLog.i(TAG, "waiting for confirmation in the bot at ${attempt.botUrl}")
            // The shared flow has no replay or buffer, so this event is dropped if nothing is
            // collecting when it is emitted.
            _events.emit(Event.OpenBot(attempt.botUrl, telegramAppUrl(attempt.botUrl)))

            // Cap the poll at the attempt's deadline. Clamp the wire value so a
            // bad server response cannot wedge or spin this loop.
            val deadlineSeconds = attempt.expiresInSeconds.coerceIn(MIN_DEADLINE_SECONDS, MAX_DEADLINE_SECONDS)
            var waited = 0
            var lastError: Throwable? = null
            while (waited < deadlineSeconds) {
                // Sleeping before the first poll gives the user time to confirm in the bot.
                delay(POLL_INTERVAL_MS)
                // Each pass counts only the sleep, in whole seconds (2000 / 1000 = 2), so a
                // 60-second deadline allows 30 polls. Time spent inside a poll is not counted, so
                // real elapsed time runs past the deadline.
                waited += (POLL_INTERVAL_MS / 1000).toInt()
                try {
                    val done = withContext(dispatchers.io) { auth.pollTelegramLogin(attempt.nonce) }
                    if (done) {
                        _state.value = TelegramLoginUiState()
                        _events.emit(Event.LoggedIn)
                        return@launch
                    }
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    // A terminal rejection ends the attempt immediately with its
                    // own error. Any other failure is remembered so that, if the
                    // deadline then lapses, the real cause is reported rather
                    // than a generic "timed out".
                    if (t.endsTelegramAttempt()) {
                        AppLog.w(TAG, "telegram login attempt rejected", t)
                        _state.value = TelegramLoginUiState(error = t.toAuthError())
                        return@launch
                    }
                    // Only the most recent failure is kept, and a later poll that succeeds without
                    // finishing does not clear it.
                    lastError = t
                }
            }
            // Deadline lapsed without the login completing.
            AppLog.w(TAG, "telegram login timed out after ${deadlineSeconds}s", lastError)
            _state.value = TelegramLoginUiState(
                error = lastError?.toAuthError() ?: AuthError.TELEGRAM_TIMEOUT,
            )
        }
    }

    /** Cancels an in-flight attempt, stopping the poll loop. */
    fun cancel() {
        job?.cancel()
        job = null
        _state.value = TelegramLoginUiState()
    }

    fun clearError() {
        if (_state.value.error != null) {
            // Copying clears only the error and keeps the other flags.
            _state.value = _state.value.copy(error = null)
        }
    }

    // ----- error mapping (no server strings) -----

    /**
     * True when a poll failure is terminal: a 4xx client error, with 429 (rate
     * limit) excluded as retryable. Any other throwable is treated as transient
     * and keeps the loop alive until the attempt's own deadline.
     */
    private fun Throwable.endsTelegramAttempt(): Boolean =
        this is ApiException && statusCode in 400..499 && statusCode != 429

    /**
     * Only fixed error values reach the UI. Any status not listed here, or any non-API failure,
     * maps to the generic error.
     */
    private fun Throwable.toAuthError(): AuthError = when {
        this is ApiException && statusCode == 400 -> AuthError.BAD_REQUEST
        this is ApiException && statusCode == 429 -> AuthError.TOO_MANY
        this is ApiException && statusCode == 503 -> AuthError.PROVIDER_UNAVAILABLE
        else -> AuthError.GENERIC
    }

    private companion object {
        const val TAG = "DesktopTelegramAuth"
        const val POLL_INTERVAL_MS = 2_000L
        // Bounds for the server-supplied attempt lifetime.
        const val MIN_DEADLINE_SECONDS = 60
        /**
         * With the 2-second interval, this bound allows at most 450 polls.
         */
        const val MAX_DEADLINE_SECONDS = 900
    }
}
