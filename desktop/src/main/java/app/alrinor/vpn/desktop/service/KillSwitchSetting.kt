package app.alrinor.vpn.desktop.service

import app.alrinor.vpn.desktop.net.ApiDirectPath
import app.alrinor.vpn.desktop.storage.FileDevicePreferences
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.KillSwitchGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * Управление kill switch на стороне приложения: настройка хранится в
 * [FileDevicePreferences], а взводит и снимает ловушку служба туннеля по
 * командам через [TunnelControlClient]. Неудачное снятие повторяется в фоне
 * с растущей паузой, пока служба не ответит успехом.
 */
class KillSwitchSetting(
    private val preferences: FileDevicePreferences,
    private val control: TunnelControlClient,
    /** Область для отложенного снятия: SupervisorJob поверх IO. */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val firstRetryDelayMillis: Long = FIRST_RETRY_DELAY_MS,
    private val maxRetryDelayMillis: Long = MAX_RETRY_DELAY_MS,
    /** Прямой путь до API мимо ловушки; может отсутствовать. */
    private val apiPath: ApiDirectPath? = null,
) : KillSwitchGateway {

    /** Сохранённое значение настройки kill switch. */
    val enabled: StateFlow<Boolean>
        get() = preferences.killSwitchEnabled

    /**
     * Включить или выключить настройку. Выключение сразу снимает ловушку,
     * включение лишь отменяет отложенное снятие.
     */
    suspend fun setEnabled(enabled: Boolean) {
        // The setting is saved before any clear is attempted, so it changes even when the service
        // cannot be reached.
        preferences.setKillSwitchEnabled(enabled)
        if (enabled) {
            // Правила ставятся только при подтверждённом сеансе, здесь лишь
            // отменяем ещё не завершённое снятие.
            cancelRetry("настройка снова включена")
            return
        }
        clear("настройка выключена")
    }

    /** Снять ловушку без изменения настройки: пользователь сам отключил VPN. */
    suspend fun release() {
        // With the setting off, neither the service nor a pending retry is touched.
        if (!enabled.value) return   // настройка выключена — снимать нечего
        clear("пользователь отключил VPN")
    }

    /**
     * Старт приложения при выключенной настройке: снять ловушку, которая могла
     * остаться от прошлого запуска, если служба сейчас не ведёт сеанс.
     */
    suspend fun healOnStartup() {
        if (enabled.value) return
        // Идущий в службе сеанс отвечает за свою ловушку сам.
        val status = withContext(Dispatchers.IO) { control.status() }
        // When the status call itself fails, the trap is still cleared; if that clear fails too,
        // it is retried in the background.
        if (status.ok && status.active) {
            AppLog.i(TAG, "kill switch при старте не трогаем: в службе идёт сеанс (${status.protocol}), ловушка — его")
            return
        }
        clear("настройка выключена, а маршрут мог остаться от прошлого запуска")
    }

    /** Сеанс подтверждён — взвести ловушку в службе. */
    override suspend fun armForVerifiedSession() {
        if (!enabled.value) return
        val response = withContext(Dispatchers.IO) { control.armKillSwitch() }
        if (response.ok) {
            AppLog.i(TAG, "kill switch взведён: егресс подтверждён")
            // Ловушка снова нужна — отложенное снятие её бы убрало.
            cancelRetry("защита снова нужна: сеанс подтверждён")
        } else {
            AppLog.w(TAG, "kill switch взвести не удалось (${response.error}) — сеанс идёт без защиты от утечки")
        }
    }

    /** Подключение не удалось — защищать нечего, ловушку снимаем. */
    override suspend fun releaseAfterFailedConnect() {
        if (!enabled.value) return
        clear("подключение не удалось — защищать нечего")
    }

    /** Снять ловушку, если настройка включена. Возвращает, снята ли она. */
    override suspend fun releaseIfArmed(): Boolean {
        // False here means the setting is off, not that a clear was attempted and failed.
        if (!enabled.value) return false
        return clear("проверяем, не ловушка ли перекрыла дорогу до API")
    }

    /** Снять ловушку перед перестройкой сеанса. Возвращает, снята ли она. */
    override suspend fun releaseForRebuild(): Boolean {
        if (!enabled.value) return false
        return clear("перестройка сеанса — без туннеля ловушка перекрыла бы его запросы к API")
    }

    /**
     * Открыть прямой путь до API мимо ловушки. Возвращает, открыт ли он;
     * закрывать его вызывающий должен через [closeApiPath].
     */
    override suspend fun openApiPathForRebuild(): Boolean {
        if (!enabled.value) return false
        // Without a direct path this reports false, just as when the setting is off.
        val path = apiPath ?: return false
        return withContext(Dispatchers.IO) { path.open() }
    }

    /** Закрыть прямой путь до API. */
    override suspend fun closeApiPath() {
        // No check of the setting here, so a path opened earlier still gets closed after the
        // setting is switched off.
        apiPath?.close()
    }

    /** Выход из аккаунта: защищать нечего, а войти обратно без сети нельзя. */
    override suspend fun releaseForSignOut() {
        if (!enabled.value) return
        clear("выход из аккаунта — защищать нечего, а войти обратно без сети нельзя")
    }

    /** Снять ловушку; при неудаче запланировать повтор. */
    private suspend fun clear(why: String): Boolean {
        val cleared = attemptClear(why)
        // A success also stops any pending loop, so it cannot make a redundant clear call later.
        if (cleared) cancelRetry("снято") else scheduleRetry(why)
        return cleared
    }

    /** Одна попытка снятия через службу. */
    private suspend fun attemptClear(why: String): Boolean {
        val response = withContext(Dispatchers.IO) { control.clearKillSwitch() }
        return when {
            response.ok -> {
                AppLog.i(TAG, "kill switch снят: $why")
                true
            }
            // Служба не знает команды снятия — она из другой сборки.
            response.error == UNKNOWN_TYPE -> {
                AppLog.w(
                    TAG,
                    "служба туннеля не знает команды снятия kill switch ($why) — значит, она из другой, " +
                        "более старой сборки, чем это приложение, и ловушку она не ставит вовсе. " +
                        "Сверьте образ службы: sc qc AlriNorVPNTunnel",
                )
                // Treated as a failure, so a retry loop is scheduled and keeps asking this service
                // at the capped interval.
                false
            }
            else -> {
                AppLog.w(TAG, "kill switch снять не удалось ($why): ${response.error}")
                false
            }
        }
    }

    /**
     * Schedule and cancel run from different coroutines and threads; the lock keeps the active
     * check and the assignment of retry together.
     */
    private val retryLock = Any()
    private var retry: Job? = null

    /** Повторять снятие с удваивающейся паузой, пока оно не удастся. */
    private fun scheduleRetry(why: String) = synchronized(retryLock) {
        // A loop that is already running is kept as is, so later failures neither restart the
        // backoff nor change the reason it logs.
        if (retry?.isActive == true) return@synchronized
        AppLog.i(TAG, "снятие kill switch отложено до появления службы ($why)")
        retry = scope.launch {
            var delayMillis = firstRetryDelayMillis
            while (isActive) {
                delay(delayMillis)
                if (attemptClear("$why, повтор")) return@launch
                // Backoff doubles up to the cap; with the defaults the waits are 1000, 2000, 4000,
                // 8000, 16000, then 30000 ms on every later attempt. The loop ends only on a
                // successful clear or on cancellation.
                delayMillis = (delayMillis * 2).coerceAtMost(maxRetryDelayMillis)
            }
        }
    }

    private fun cancelRetry(why: String) = synchronized(retryLock) {
        val job = retry ?: return@synchronized
        // The reference is dropped even for a finished job, so the next failure can start a fresh
        // loop.
        retry = null
        // Завершившийся повтор отменять не нужно и сообщать о нём тоже.
        if (job.isActive) {
            job.cancel()
            AppLog.i(TAG, "отложенное снятие kill switch больше не нужно: $why")
        }
    }

    private companion object {
        const val TAG = "KillSwitchSetting"
        // Ответ службы на команду, которую она не знает.
        const val UNKNOWN_TYPE = "unknown_type"
        const val FIRST_RETRY_DELAY_MS = 1_000L
        const val MAX_RETRY_DELAY_MS = 30_000L
    }
}
