package app.alrinor.vpn.vpn

import app.alrinor.vpn.api.dto.QuotaResponse
import app.alrinor.vpn.api.dto.ServerItem

/**
 * Access to the servers list, the daily quota, and session control.
 */
interface VpnGateway {

    /** Server list. */
    suspend fun servers(): List<ServerItem>

    /** Daily quota state. */
    suspend fun quota(): QuotaResponse

    /** Reads the existing backend session. */
    suspend fun activeSession(): ActiveSessionState

    /**
     * Requests a connection to the given server with the given protocol.
     *
     * [previousSessionId] identifies a session being replaced, if any.
     * Refusals are reported as [ConnectResult] values, not exceptions.
     */
    suspend fun connect(
        serverId: String,
        protocol: String,
        publicKey: String? = null,
        idempotencyKey: String? = null,
        previousSessionId: String? = null,
    ): ConnectResult

    /** Ends the session. Returns true on a clean disconnect. */
    suspend fun disconnect(sessionId: String): Boolean

    /** Reports the outcome of a connection attempt. */
    suspend fun reportOutcome(
        serverId: String,
        protocol: Int,
        phase: Int,
        outcome: Int,
        latencyMs: Int? = null,
        bytesAfterConnect: Long? = null,
        errorCode: String? = null,
        transport: String? = null,
    )
}
