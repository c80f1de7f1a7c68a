package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Владелец одного дочернего процесса — исполняемого файла движка, запущенного
 * напрямую, без обёртки.
 *
 * Вывод процесса (stderr слит в stdout) построчно уходит в лог, читается в
 * UTF-8. Если процесс завершился, а [stop] не звали, это пишется в лог.
 */
class ProcessSupervisor(
    private val name: String,
) {
    @Volatile
    private var process: Process? = null

    /**
     * Останавливает прежний процесс и запускает новый.
     *
     * @param env переменные, добавляемые к унаследованному окружению процесса.
     */
    fun start(
        exe: File,
        args: List<String>,
        env: Map<String, String> = emptyMap(),
    ) {
        // Stopping first keeps at most one child per supervisor; the old one is awaited up to
        // EXIT_WAIT_MS.
        stop()
        val pb = ProcessBuilder(listOf(exe.absolutePath) + args)
            .directory(exe.parentFile)
            .redirectErrorStream(true)
        // Entries here replace inherited variables of the same name.
        pb.environment().putAll(env)
        val p = pb.start()
        // This is set before the log thread starts, so that thread's identity check sees this
        // process.
        process = p
        WindowsJobObject.adopt(p.pid(), name)

        val t = Thread({
            runCatching {
                p.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                    lines.forEach { AppLog.i("engine:$name", it) }
                }
            }
            // Если [process] всё ещё указывает на этот процесс, [stop] не звали —
            // процесс завершился сам.
            if (process === p) {
                AppLog.w(TAG, "$name exited on its own: pid=${p.pid()} " +
                    "code=${runCatching { p.exitValue() }.getOrNull()}")
            }
        }, "engine-$name-log")
        // As a daemon, a reader blocked on the child's output does not keep the JVM alive.
        t.isDaemon = true
        t.start()

        AppLog.i(TAG, "started $name pid=${p.pid()}")
    }

    val isAlive: Boolean
        get() = process?.isAlive ?: false

    /** Код выхода, если процесс уже закончился; `null` — пока живёт или не бывал. */
    fun exitCode(): Int? {
        val p = process ?: return null
        return runCatching { p.exitValue() }.getOrNull()
    }

    fun stop() {
        val p = process ?: return
        // This is cleared before killing, so the log thread sees stop() was called and reports no
        // unexpected exit.
        process = null
        runCatching { p.destroy() }
        // destroy() may only request termination; a child still alive after TERM_GRACE_MS, time to
        // undo its own routes, is killed forcibly.
        if (!runCatching { p.waitFor(TERM_GRACE_MS, TimeUnit.MILLISECONDS) }.getOrDefault(false)) runCatching { p.destroyForcibly() }
        // An interrupted or failed wait counts as not gone.
        val gone = runCatching { p.waitFor(EXIT_WAIT_MS, TimeUnit.MILLISECONDS) }.getOrDefault(false)
        if (!gone) AppLog.w(TAG, "$name still alive ${EXIT_WAIT_MS}ms after kill: pid=${p.pid()}")
        AppLog.i(TAG, "stopped $name")
    }

    private companion object {
        const val TAG = "ProcSupervisor"
        const val EXIT_WAIT_MS = 2_000L
        const val TERM_GRACE_MS = 1_000L
    }
}
