package app.alrinor.vpn.desktop

import app.alrinor.vpn.desktop.ui.Lang
import app.alrinor.vpn.logging.AppLog
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import javax.swing.JOptionPane
import kotlin.system.exitProcess

/**
 * ENG: First-line guard for fatal start-up crashes.
 *
 * ENG:  * [install] sets a JVM-wide default handler that logs and records uncaught exceptions
 * ENG:    and then passes them on to the previous handler.
 * ENG:  * It also sets a handler on the current (main) thread: an error there is fatal — it is
 * ENG:    logged and recorded, the user sees an error dialog (`JOptionPane`, or `MessageBoxW`
 * ENG:    on Windows as fallback), the report gets up to 5 s to be sent, and the process exits.
 * ---
 * RU: Первый страж фатальных start-up крашей.
 *
 * RU:  * [install] ставит JVM-wide default handler, который логирует и записывает
 * RU:    неперехваченные исключения, а затем передаёт их предыдущему handler-у.
 * RU:  * Ещё он ставит handler на текущий (main) thread: ошибка там фатальна — она
 * RU:    логируется и записывается, юзер видит окно ошибки (`JOptionPane` или `MessageBoxW`
 * RU:    на Windows как fallback), отчёту даётся до 5 с на отправку, и процесс завершается.
 */
internal object StartupCrash {
    private const val TAG = "StartupCrash"
    private const val MB_OK = 0x0000_0000
    private const val MB_ICONERROR = 0x0000_0010

    /** Registers the JVM-wide default handler and arms this thread's uncaught handler. */
    fun install() {
        // ENG: Failures on this (main) thread are fatal — handle this thread explicitly in
        // ENG: addition to the app-wide handler below.
        // ---
        // RU: Сбои на ЭТОМ (main) thread-е фатальны — добавлен explicit handler на ЭТОМ
        // RU: thread-е поверх app-wide handler-а.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The previous default handler still runs afterwards, so handlers installed earlier are
        // preserved.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            AppLog.e(TAG, "неперехваченное исключение в потоке ${thread.name}", error)
            CrashReports.record(thread, error, false)
            CrashReports.sendPendingAsync()
            previous?.uncaughtException(thread, error)
        }

        // A thread's own handler takes precedence over the default one. Main-thread errors
        // therefore reach only fatal, never the chained handler above.
        Thread.currentThread().setUncaughtExceptionHandler { _, error -> fatal(error) }
    }

    private fun fatal(error: Throwable) {
        AppLog.e(TAG, "клиент не запустился: ${error.javaClass.name}: ${error.message}", error)
        // ENG: This terminal exit skips the JVM-wide handler — record and drain the report here.
        // ---
        // RU: Этот terminal-exit обходит app-wide handler — записываем и сразу досылаем отчёт.
        CrashReports.record(
            Thread.currentThread(),
            error,
            true,
        )
        val sending = CrashReports.sendPendingAsync()
        val text = message()
        // This is false when the dialog throws, for example with no display available.
        val shown = runCatching {
            JOptionPane.showMessageDialog(null, text, "AlriNor VPN", JOptionPane.ERROR_MESSAGE)
        }.isSuccess
        // ENG: If the Swing dialog could not be shown, fall back to a native dialog on Windows;
        // ENG: a failure here is ignored so it never breaks the crash path.
        // ---
        // RU: Если Swing-окно показать не удалось, на Windows покажем native-окно через
        // RU: `MessageBoxW` как fallback; сбой здесь игнорируется, crash path не ломается.
        if (!shown && DesktopPlatform.isWindows()) {
            runCatching {
                // The library is loaded only on this failure path, so a missing native library
                // cannot affect normal startup.
                val user32 = Native.load("user32", User32::class.java)
                // Combining the style flags gives 0x00 or 0x10 = 0x10: a single OK button with an
                // error icon.
                user32.MessageBoxW(null, WString(text), WString("AlriNor VPN"), MB_OK or MB_ICONERROR)
            }
        }
        // ENG: Give the report a bounded window to reach the worker before exit tears it down.
        // ---
        // RU: Дать отчёту ограниченное окно на доставку до того, как `exit` снесёт worker.
        runCatching { sending.join(5_000) }
        exitProcess(1)
    }

    private fun message(): String {
        // If the log location cannot be resolved, a fixed Windows-style path is shown instead.
        val log = runCatching { DesktopLogging.logFile().absolutePath }
            .getOrElse { "%APPDATA%\\AlriNorVPN\\logs\\ui.log" }
        // ENG: Best-effort read of the language the user picked (DesktopLocale.load) — localize
        // ENG: this pre-UI fatal dialog too; any read failure → English (never blocks the crash path).
        // ---
        // RU: Best-effort чтение выбранного юзером языка (`DesktopLocale.load`) — локализуем и этот
        // RU: pre-UI fatal-dialog; любой read-fail → English (защита crash path).
        val lang = runCatching { DesktopLocale.load() }
            .getOrDefault(Lang.EN)
        // As an expression, this when must cover every Lang value, so each new language needs its
        // own text.
        return when (lang) {
            Lang.RU -> "AlriNor VPN не смог запуститься из-за внутренней ошибки.\n\n" +
                "Подробности записаны в журнал:\n$log\n\n" +
                "Пришлите этот файл на support@helpdesk.example — по нему мы найдём причину."
            Lang.EN -> "AlriNor VPN could not start because of an internal error.\n\n" +
                "The details are in the log:\n$log\n\n" +
                "Please send this file to support@helpdesk.example so we can find the cause."
        }
    }

    /**
     * ENG: Minimal `user32.dll` slice — just `MessageBoxW` for the fatal-crash dialog.
     * ---
     * RU: Минимальный кусок `user32.dll` — только `MessageBoxW` для fatal-диалога.
     */
    @Suppress("FunctionName")
    private interface User32 : Library {
        /**
         * The W variant takes UTF-16 strings, hence WString. The returned button id is ignored.
         */
        fun MessageBoxW(hWnd: Pointer?, text: WString, caption: WString, type: Int): Int
    }

}
