package app.alrinor.vpn.net

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * **TCP-reachability** probe of a server endpoint.
 *
 * Three outcomes:
 *  - `true`  → reachable.
 *  - `false` → unreachable.
 *  - `null`  → inconclusive (no verdict).
 *
 * [abortingOnCancel] is the shared scope-cancel→abort watcher for blocking calls.
 */
interface EndpointProbe {
    /**
     * Probes whether [endpoint] (`"host:port"`) is TCP-reachable within
     * [timeoutMs]. Returns `true` reachable, `false` unreachable, `null`
     * inconclusive.
     */
    suspend fun tcpReachable(
        endpoint: String,
        timeoutMs: Long,
    ): Boolean?

    companion object {
        /** Always-inconclusive probe — keeps wiring thin where no socket is usable. */
        val None: EndpointProbe =
            object : EndpointProbe {
                // Null rather than false, so callers read "no verdict" instead of "unreachable".
                override suspend fun tcpReachable(
                    endpoint: String,
                    timeoutMs: Long,
                ): Boolean? = null
            }

        /**
         * Runs [block] and registers a watcher that fires [abort] if the calling
         * coroutine is cancelled before [block] returns — the bridge between
         * coroutine cancellation and a non-suspending blocking call (e.g. a socket
         * `connect`), which coroutine cancellation cannot interrupt.
         */
        suspend inline fun <T> abortingOnCancel(
            crossinline abort: () -> Unit,
            crossinline block: () -> T,
        ): T =
            coroutineScope {
                // UNDISPATCHED runs the watcher into awaitCancellation before block starts. A
                // dispatched watcher could still be pending while block runs, and if cancelled
                // before starting, its catch and abort would never run.
                val watcher =
                    launch(start = CoroutineStart.UNDISPATCHED) {
                        // Suspends forever until this coroutine is cancelled (on
                        // block exit); the catch aborts the in-flight blocking call.
                        try {
                            awaitCancellation()
                        } catch (e: Throwable) {
                            // runCatching keeps a throwing abort from replacing the cancellation
                            // exception.
                            runCatching { abort() }
                            throw e
                        }
                    }
                try {
                    block()
                } finally {
                    // This cancel also runs the catch above, so abort fires on every exit,
                    // including a normal return. abort must tolerate a call that has already
                    // finished.
                    watcher.cancel()
                }
            }

        /**
         * Splits a `"host:port"` endpoint into `(host, port)`. A bracketed IPv6
         * literal yields the address without brackets. Returns null for a
         * malformed endpoint, a bare IPv6 literal, or an out-of-range /
         * non-numeric port.
         */
        fun split(endpoint: String): Pair<String, Int>? {
            // The last colon splits the port from the host, e.g. "[::1]:443" gives host "::1" and
            // port 443.
            val colon = endpoint.lastIndexOf(':')
            // Rejects a missing colon and an empty host such as ":80".
            if (colon <= 0) return null
            // "h:", "h:0" and "h:70000" all give null.
            val port = endpoint.substring(colon + 1).toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            val hostField = endpoint.substring(0, colon)
            val host =
                when {
                    hostField.startsWith('[') && hostField.endsWith(']') -> hostField.substring(1, hostField.length - 1)
                    // In "fe80::1:443" the port boundary is ambiguous, so unbracketed IPv6 is
                    // refused.
                    hostField.contains(':') -> return null // bare IPv6 literal
                    else -> hostField
                }
            return host to port
        }
    }
}
