package app.alrinor.vpn.desktop.service

import app.alrinor.vpn.logging.AppLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Stops the whole service tree: asks the service to shut down, waits for it
 * to exit, and kills its tree and sweeps leftovers if it does not.
 *
 * Every step is injected, so the sequence can run without a real process
 * table.
 */
class ServiceStop(
    private val selfPid: Long,
    private val snapshot: () -> List<ProcessEntry>,
    private val isAlive: (Long) -> Boolean,
    private val askShutdown: () -> ControlResponse,
    private val kill: (Long) -> Boolean,
    private val sweep: () -> Unit,
    private val waitMs: Long = STOP_WAIT_MS,
    private val pollMs: Long = 200L,
) {

    fun run() {
        val started = System.currentTimeMillis()
        val service = serviceProcesses(snapshot(), selfPid)
        if (service.isEmpty()) {
            AppLog.i(TAG, "stop: no service process found (self $selfPid) — nothing to stop")
            return
        }
        AppLog.i(TAG, "stop: self $selfPid, service process(es) ${describe(service)}")

        // The result is only logged; the wait runs whether or not the shutdown was accepted.
        val response = askShutdown()
        AppLog.i(TAG, if (response.ok) {
            "stop: service accepted shutdown in ${elapsedSince(started)} ms"
        } else {
            "stop: service did not accept shutdown (${response.error}) after ${elapsedSince(started)} ms"
        })

        // Give the service up to waitMs to exit on its own before killing its tree.
        val roots = service.map { it.pid }
        val deadline = System.currentTimeMillis() + waitMs
        var remaining = roots.filter(isAlive)
        // Polls every pollMs, so the wait can overrun waitMs by up to one poll, e.g. 30,000 + 200
        // ms.
        while (remaining.isNotEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(pollMs)
            remaining = roots.filter(isAlive)
        }
        // The leftover sweep runs only after a kill, never on this path.
        if (remaining.isEmpty()) {
            AppLog.i(TAG, "stop: service exited on its own, ${elapsedSince(started)} ms in total")
            return
        }

        AppLog.w(TAG, "stop: service still running after $waitMs ms of waiting: $remaining — killing its tree")
        killService()
        AppLog.i(TAG, "stop: sweeping DNS guard and kill switch leftovers")
        sweep()
        AppLog.i(TAG, "stop: done in ${elapsedSince(started)} ms")
    }

    /**
     * The whole sequence on one daemon worker thread with one hard limit over
     * it. If the limit is reached or the sequence fails, whatever is left of
     * the service is killed directly.
     *
     * @return true if the sequence finished without failure within the limit.
     */
    fun runWithin(limitMs: Long): Boolean {
        val failed = AtomicBoolean(false)
        val worker = Thread(
            {
                runCatching { run() }.onFailure {
                    failed.set(true)
                    AppLog.w(TAG, "stop: failed", it)
                }
            },
            "service-stop",
        )
        // As a daemon, a stop sequence that hangs past the limit does not keep the JVM from
        // exiting.
        worker.isDaemon = true
        worker.start()
        // join(0) waits without limit, so a limitMs of 0 never reaches the kill fallback unless
        // the sequence fails.
        worker.join(limitMs)
        // True only when the worker has ended and run() threw nothing; a timeout or a failure both
        // fall through to the direct kill.
        if (!worker.isAlive && !failed.get()) return true

        AppLog.w(
            TAG,
            if (failed.get()) "stop: failed midway — killing whatever is left"
            else "stop: hard limit of $limitMs ms reached — killing whatever is left",
        )
        // The worker may still be running here, so this kill can overlap with its own steps.
        runCatching { killService() }
            .onFailure { AppLog.w(TAG, "stop: last-resort kill failed", it) }
        return false
    }

    /**
     * Kills the service processes and their tree in the order given by
     * killOrder, logging each attempt.
     */
    private fun killService() {
        // A fresh snapshot, since the tree may have changed during the wait.
        val table = snapshot()
        val service = serviceProcesses(table, selfPid)
        if (service.isEmpty()) {
            AppLog.i(TAG, "stop: nothing left to kill")
            return
        }
        val known = table.associateBy { it.pid }
        val roots = service.map { it.pid }
        for (pid in killOrder(table, roots)) {
            // An exception from kill counts as a failed attempt, and the remaining pids are still
            // tried.
            val ok = runCatching { kill(pid) }.getOrDefault(false)
            AppLog.w(TAG, "stop: kill $pid (${known[pid]?.command ?: "?"}) -> ${if (ok) "requested" else "failed"}")
        }
    }

    private fun describe(processes: List<ProcessEntry>): String =
        processes.joinToString { "${it.pid} (parent ${it.parentPid ?: "?"})" }

    private fun elapsedSince(started: Long): Long = System.currentTimeMillis() - started

    companion object {
        const val TAG = "TunnelService"

        const val STOP_WAIT_MS = 30_000L
    }
}

/**
 * The running service instances of this app: processes in session 0 whose command matches our
 * own executable, excluding our own pid and its whole line of parent processes.
 */
fun serviceProcesses(
    all: List<ProcessEntry>,
    selfPid: Long,
): List<ProcessEntry> {
    val byPid = all.associateBy { it.pid }
    // No entry for our own pid means no command to match.
    val exe = byPid[selfPid]?.command ?: return emptyList()
    val ownLine = ancestry(byPid, selfPid)
    return all.filter {
        it.pid !in ownLine &&
            it.session == 0 &&
            it.command.equals(exe, ignoreCase = true)
    }
}

private fun ancestry(
    byPid: Map<Long, ProcessEntry>,
    pid: Long,
): Set<Long> {
    val line = mutableSetOf<Long>()
    var current: Long? = pid
    // A repeated pid makes add return false, so a cycle in parent links ends the loop.
    while (current != null && line.add(current)) {
        current = byPid[current]?.parentPid
    }
    return line
}

/**
 * Children come before their parents in the returned order.
 */
fun killOrder(
    all: List<ProcessEntry>,
    roots: Collection<Long>,
): List<Long> {
    val children = all.filter { it.parentPid != null }.groupBy({ it.parentPid!! }, { it.pid })
    val ordered = mutableListOf<Long>()
    val seen = mutableSetOf<Long>()

    fun visit(pid: Long) {
        // Each pid is emitted once, after all its descendants.
        if (!seen.add(pid)) return
        children[pid].orEmpty().forEach(::visit)
        ordered += pid
    }
    roots.forEach(::visit)
    return ordered
}
