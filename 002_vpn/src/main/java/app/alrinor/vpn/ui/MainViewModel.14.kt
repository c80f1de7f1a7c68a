package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.vpn.ConnectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    private val dependencies: MainDependencies,
    private val dispatchers: MainDispatchers = MainDispatchers.Default,
    // بازهٔ بین تلاش‌های /vpn/connect هنگام انتظار برای تأیید SSV.
    private val connectRetryDelayMillis: Long = 1_000L,
    // هر چند وقت مانده‌زمان اعتبار نشست یک‌واحد کم می‌شود.
    // در مقدار ≤0 تایمر شمارش معکوس ساخته نمی‌شود.
    private val timerTickMillis: Long = 1_000L,
) {
    private companion object {
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the timer or monitor jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.main)

    private val _state = MutableStateFlow(UiState())
    private var timerJob: Job? = null // شمارش معکوس
    private var egressMonitorJob: Job? = null

    private suspend fun reconcileStaleSession() {
        timerJob?.cancel()
        val prior = _state.value.activeSessionId
        // A failed server disconnect is swallowed, so the local session is always cleared
        // afterwards.
        if (prior != null) withContext(dispatchers.io) { runCatching { dependencies.vpnRepository.disconnect(prior) } }
        dependencies.secureStore.clearSession() // پاکسازی نشست ذخیره‌شده
        disarmSessionExpiry() // لغو زمان‌بند انقضای نشست
        _state.update { it.copy(status = StatusKey.READY, errorMessage = null, connected = false,
            activeSessionId = null, secondsRemaining = null) }
    }

    // زمان‌بند انقضای نشست فعال بر اساس مانده‌زمان.
    private fun armSessionExpiry() {
        val sid = _state.value.activeSessionId ?: return
        val secs = _state.value.secondsRemaining ?: return
        // Seconds become an absolute wall-clock deadline. For example, 300 s gives now + 300000
        // ms.
        dependencies.sessionExpiry.schedule(sid, System.currentTimeMillis() + secs * 1000L)
    }

    private fun disarmSessionExpiry() { dependencies.sessionExpiry.cancel() }

    // شمارش معکوس زندهٔ اعتبار نشست — هر تیک یک‌واحد از مانده‌زمان کم
    // می‌شود. وقتی مانده‌زمان به صفر برسد و هنوز وصل باشیم، نشست بسته می‌شود.
    private fun startTimer() {
        // The expiry is scheduled even when the countdown is disabled.
        armSessionExpiry()
        if (timerTickMillis <= 0L) return       // بدون شمارش معکوس
        // This keeps a single countdown running. Without it, two loops would each decrement once
        // per tick.
        timerJob?.cancel()
        val job = scope.launch {
            while (true) {
                delay(timerTickMillis)
                val remaining = _state.value.secondsRemaining
                if (remaining == null || remaining <= 0) {
                    // This re-reads state. A null remainder counts as 1, so a cleared session
                    // stops the loop without a second teardown. Teardown runs only when still
                    // connected and at or below zero.
                    if (_state.value.connected && (_state.value.secondsRemaining ?: 1) <= 0) {
                        timerJob?.cancel(); egressMonitorJob?.cancel()
                        // Falls back to the stored id when state has already lost it, so the
                        // server session is still released.
                        val sid = _state.value.activeSessionId
                            ?: dependencies.secureStore.readSessionId()
                        teardownTunnels()
                        if (sid != null) {
                            withContext(dispatchers.io) {
                                runCatching { dependencies.vpnRepository.disconnect(sid) }
                            }
                        }
                        dependencies.secureStore.clearSession()
                        disarmSessionExpiry()
                        _state.update { it.copy(status = StatusKey.SESSION_ENDED, errorMessage = null,
                            connected = false, activeSessionId = null, secondsRemaining = null) }
                    }
                    break
                }
                _state.update {
                    it.copy(
                        secondsRemaining = remaining - 1,
                    )
                }
            }
        }
        timerJob = job
    }

    private suspend fun connectWithSsvWait(
        serverId: String,
        protocol: String,
        publicKey: String,
        idempotencyKey: String,
        previousSessionId: String?,
    ): ConnectResponse {
        // Up to 12 attempts. A free user who keeps getting AdRequired waits
        // connectRetryDelayMillis between attempts (11 waits, about 11 s at the default). A
        // premium user, or the 12th attempt, fails at once with ad_required.
        repeat(12) { attempt ->
            AppLog.i("AlriNorConnect", "connect: POST /vpn/connect attempt ${attempt + 1}/12 proto=$protocol")
            when (
                val result = connectOnceWithIoRetry(
                    serverId = serverId,
                    protocol = protocol,
                    publicKey = publicKey,
                    idempotencyKey = idempotencyKey,
                    previousSessionId = previousSessionId,
                )
            ) {
                is ConnectResult.Success -> return result.response
                ConnectResult.AdRequired ->
                    // کاربر رایگان تا پیش از آخرین تلاش برای تأیید SSV صبر می‌کند.
                    if (!_state.value.isPremium &&
                        attempt != 11
                    ) {
                        _state.update { it.copy(status = StatusKey.AD_CONFIRMING, errorMessage = null) }
                        delay(connectRetryDelayMillis)
                    } else {
                        error("ad_required")
                    }
                ConnectResult.SubscriptionExpired -> error("subscription_expired")
                ConnectResult.DeviceLimitReached -> error("device_limit_reached")
                ConnectResult.NodeUnavailable -> error("node_unavailable")
                ConnectResult.ProtocolUnavailable -> error("protocol_unavailable")
                ConnectResult.ServerLocked -> error("server_locked")
                is ConnectResult.Failed -> error("connect_failed_${result.statusCode}")
            }
        }
        // This satisfies the return type. Every branch on the last attempt already returns or
        // throws.
        error("ad_required")
    }

}
