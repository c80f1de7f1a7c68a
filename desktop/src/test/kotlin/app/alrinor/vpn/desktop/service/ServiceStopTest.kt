/*
 * Checks which processes count as the service, the order they are killed in, and the ask-then-kill
 * steps, all against a hand-made process table. The fourth `ProcessEntry` value is the session, 0
 * for the service and 1 for the user's UI copy. `ServiceStop` takes all its system access as
 * functions, so the tests record the steps instead of touching real processes. The last test runs
 * `processSnapshot` on the real host.
 */
package app.alrinor.vpn.desktop.service

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** `--service-stop`: which processes count as the service, and the order they are stopped in. */
class ServiceStopTest {
    private val exe = "C:\\Program Files\\AlriNorVPN\\AlriNorVPN.exe"
    private val table = listOf(
        ProcessEntry(1, null, "wininit.exe", 0),
        ProcessEntry(10, 1, "winsw.exe", 0),
        ProcessEntry(11, 10, exe, 0), // the running service
        ProcessEntry(12, 11, "amneziawg.exe", 0), // its engine
        ProcessEntry(13, 12, "conhost.exe", 0),
        ProcessEntry(20, 10, exe, 0), // the stop hook: ourselves
        ProcessEntry(30, 5, exe.uppercase(), 1), // the UI in the user's session
    )

    @Test
    fun `the service is the session-0 copy of our executable outside our own line`() {
        assertEquals(listOf(11L), serviceProcesses(table, selfPid = 20).map { it.pid })
        assertEquals(emptyList<ProcessEntry>(), serviceProcesses(table, selfPid = 99))
        // A parent cycle ends the walk up our own line.
        val cycle = listOf(ProcessEntry(20, 21, exe, 0), ProcessEntry(21, 20, exe, 0))
        assertEquals(emptyList<ProcessEntry>(), serviceProcesses(cycle, selfPid = 20))
    }

    @Test
    fun `children are killed before their parents, each once`() {
        // Only 11 and 12 are passed in, yet descendant 13 comes first, and 12 appears once even
        // though it is also a child of 11.
        assertEquals(listOf(13L, 12L, 11L), killOrder(table, listOf(11L, 12L)))
    }

    @Test
    fun `stop asks first, and kills the tree then sweeps only when the service outlives the wait`() {
        val steps = mutableListOf<String>()
        // Each fake adds a step to `steps`. With `waitMs` of 50 and `pollMs` of 10, a process that
        // never dies gives up after about 50 ms.
        fun stop(alive: Boolean) = ServiceStop(
            selfPid = 20,
            snapshot = { table },
            isAlive = { alive },
            askShutdown = { steps += "ask"; ControlResponse(ok = true) },
            kill = { steps += "kill $it"; true },
            sweep = { steps += "sweep" },
            waitMs = 50,
            pollMs = 10,
        ).run()

        stop(alive = false)
        // The service is gone after the ask, so nothing is killed or swept.
        assertEquals(listOf("ask"), steps)
        steps.clear()
        stop(alive = true)
        // The kills follow `killOrder`, and the sweep comes last.
        assertEquals(listOf("ask", "kill 13", "kill 12", "kill 11", "sweep"), steps)
    }

    @Test
    fun `a stop that overruns its limit falls back to killing the service directly`() {
        val kills = mutableListOf<Long>()
        // `askShutdown` sleeps five seconds, so `runWithin(100)` stops waiting after 100 ms,
        // returns false and kills the service tree in the same order.
        val ok = ServiceStop(
            selfPid = 20,
            snapshot = { table },
            isAlive = { true },
            askShutdown = { Thread.sleep(5_000); ControlResponse(ok = false) },
            kill = { kills += it; true },
            sweep = {},
        ).runWithin(100)
        assertEquals(false, ok)
        assertEquals(listOf(13L, 12L, 11L), kills)
    }

    @Test
    fun `off Windows the process table has no session ids, so no process counts as the service`() {
        // The real snapshot must include this JVM's own pid, yet on this host no entry counts as
        // the service.
        val table = TunnelService.processSnapshot()
        assertEquals(true, table.any { it.pid == ProcessHandle.current().pid() })
        assertEquals(emptyList<ProcessEntry>(), serviceProcesses(table, ProcessHandle.current().pid()))
    }
}
