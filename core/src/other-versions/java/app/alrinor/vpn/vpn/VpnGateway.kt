/*
 * Declares the suspend operations the VPN layer relies on: listing servers, reading quota and the
 * active session, connecting, disconnecting and reporting connection outcomes.
 */
package app.alrinor.vpn.vpn

import app.alrinor.vpn.api.dto.QuotaResponse
import app.alrinor.vpn.api.dto.ServerItem

/**
 * VPN tunnel domain operations.
 */
interface VpnGateway {
    suspend fun servers(): List<ServerItem>

    suspend fun quota(): QuotaResponse

    suspend fun activeSession(): ActiveSessionState

    /**
     * protocol here is a string label, while reportOutcome takes an integer code, and
     * VpnReportCodes.protocolCode converts one to the other.
     */
    suspend fun connect(
        serverId: String,
        protocol: String,
        publicKey: String? = null,
        idempotencyKey: String? = null,
        previousSessionId: String? = null,
    ): ConnectResult

    suspend fun disconnect(sessionId: String): Boolean

    suspend fun reportOutcome(
        serverId: String,
        protocol: Int,
        phase: Int,
        outcome: Int,
        latencyMs: Int? = null,
        bytesAfterConnect: Long? = null,
        errorCode: String? = null,
    )
}
