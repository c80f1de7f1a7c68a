package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import java.io.File

/**
 * Learns which `utun` interface amneziawg-go was given on macOS, from the UAPI sockets it leaves
 * in `/var/run/amneziawg/<name>.sock`.
 *
 * The comparison is against names present before the spawn, not against a known name, because the
 * socket we want is the one that did not exist a moment ago.
 */
object MacOsAwgInterface {
    /** The interface name handed to amneziawg-go. */
    const val REQUESTED_NAME = "utun"

    private val socketDir = File("/var/run/amneziawg")

    private const val SOCKET_SUFFIX = ".sock"
    private const val DEFAULT_TIMEOUT_MS = 10_000L

    /** How often to re-read the directory while waiting. */
    private const val POLL_MS = 50L

    /** How far before the spawn a socket's mtime may lie and still count as the new process's. */
    private const val MTIME_SLACK_MS = 2_000L

    private const val TAG = "MacOsAwgIface"

    /**
     * A missing or unreadable directory makes listFiles return null, which gives an empty set
     * instead of an error.
     */
    fun socketNames(): Set<String> =
        socketDir.listFiles()?.mapNotNull { file ->
            file.name.takeIf { it.endsWith(SOCKET_SUFFIX) }?.removeSuffix(SOCKET_SUFFIX)
        }?.toSet().orEmpty()

    /**
     * The interface created by the process spawned at [startedAtMillis]: a socket name missing from
     * [before], else one whose socket file was modified no earlier than the spawn less
     * [MTIME_SLACK_MS]. Null when neither shows up within [timeoutMs].
     */
    fun awaitSocket(
        before: Set<String>,
        startedAtMillis: Long,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    ): String? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // A name that was absent before the spawn is taken first, with no mtime check.
            val now = socketNames()
            (now - before).firstOrNull()?.let { return it }
            // This handles a name reused from an older process: with a start at 10_000 ms, any
            // mtime of 8_000 ms or later is accepted.
            now.firstOrNull { File(socketDir, "$it$SOCKET_SUFFIX").lastModified() >= startedAtMillis - MTIME_SLACK_MS }
                ?.let {
                    AppLog.i(TAG, "interface $it — socket recreated over an older one of the same name")
                    return it
                }
            // Blocks the calling thread, for roughly 200 polls under the 10 s default.
            Thread.sleep(POLL_MS)
        }
        AppLog.w(TAG, "UAPI socket did not appear within ${timeoutMs}ms in ${socketDir.absolutePath}")
        return null
    }
}
