package app.alrinor.vpn.desktop.service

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
