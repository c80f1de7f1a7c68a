package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog

/**
 * Nudges the daemon to handshake now (`initiate_handshake`) and reports
 * whether the daemon accepted the request. Problems are logged once.
 */
internal class AwgHandshakeRequester(private val tag: String) {

    /**
     * Volatile so a warning made on one thread is seen by later callers on others.
     */
    @Volatile
    private var complained = false

    /**
     * Sends the handshake request for [peerKeyHex] and returns true ONLY when
     * the daemon answered with `errno=0` ([AwgUapi.errnoOf] == 0). A failed
     * transaction, a refusal or a response without `errno=` returns false and
     * gets one warning.
     */
    fun request(channel: UapiChannel, peerKeyHex: String): Boolean {
        // Exceptions from transact become a false result and never reach the caller.
        val outcome = runCatching { channel.transact(AwgUapi.handshakeSet(peerKeyHex)) }
        outcome.exceptionOrNull()?.let { t ->
            complainOnce("UAPI set failed: ${t.javaClass.simpleName}")
        }
        // A failed transaction has already warned, so errno is not checked.
        val response = outcome.getOrNull() ?: return false
        // A missing errno counts as a refusal, just like a non-zero one.
        val errno = AwgUapi.errnoOf(response)
        if (errno != 0) {
            complainOnce(
                "the daemon refused initiate_handshake (${response.trim().take(40)}) — " +
                    "built without native/patches/0001? The stall detector goes straight to its probe",
            )
            return false
        }
        return true
    }

    private fun complainOnce(what: String) {
        // After the first warning, every later problem of any kind is dropped.
        if (complained) return
        complained = true
        AppLog.w(tag, "requestHandshake: $what (logged once)")
    }
}
