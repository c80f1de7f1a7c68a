/*
 * Implements VpnGateway on top of AlriNorApi. Server list, quota and active-session reads pass
 * straight through, while connect, outcome reporting and disconnect turn HTTP responses into
 * results. Connect maps status codes and error-body text to ConnectResult cases instead of
 * throwing. Disconnect clears the stored session in secureStore when the backend confirms or no
 * longer knows the session, and throws otherwise. clientType and proxyEngine are fixed at
 * construction and sent with every connect request.
 */
package app.alrinor.vpn.vpn

import app.alrinor.vpn.api.AlriNorApi
import app.alrinor.vpn.api.dto.ConnectRequest
import app.alrinor.vpn.api.dto.DisconnectRequest
import app.alrinor.vpn.api.dto.QuotaResponse
import app.alrinor.vpn.api.dto.ServerItem
import app.alrinor.vpn.api.dto.VpnReportRequest
import app.alrinor.vpn.storage.SecureStoreContract
import java.util.UUID
import retrofit2.HttpException

/**
 * clientType defaults to 0 and proxyEngine to null, and both are passed into each ConnectRequest
 * unchanged.
 */
class VpnRepository(
    private val api: AlriNorApi,
    private val secureStore: SecureStoreContract,
    private val clientType: Int = 0,
    private val proxyEngine: Int? = null
) : VpnGateway {
    override suspend fun servers(): List<ServerItem> = api.servers().servers

    override suspend fun quota(): QuotaResponse = api.quota()

    override suspend fun activeSession(): ActiveSessionState {
        val response = api.activeSession()
        return ActiveSessionState(
            session = response.session,
            activeDevices = response.activeDevices,
            deviceAllowance = response.deviceAllowance
        )
    }

    override suspend fun connect(
        serverId: String,
        protocol: String,
        publicKey: String?,
        idempotencyKey: String?,
        previousSessionId: String?
    ): ConnectResult {
        // The arguments are positional, so their order must match the ConnectRequest constructor.
        // The protocol name is sent as the numeric code from VpnReportCodes.protocolCode.
        val response = api.connect(
            ConnectRequest(
                publicKey,
                serverId,
                0,
                clientType,
                VpnReportCodes.protocolCode(protocol),
                idempotencyKey,
                proxyEngine,
                previousSessionId
            )
        )
        if (response.isSuccessful) {
            // A successful status with no body throws IllegalStateException instead of returning a
            // result.
            return ConnectResult.Success(response.body() ?: error("Empty connect response"))
        }

        // A missing error body becomes an empty string, so the contains checks below fall to their
        // default branch; for example, a 402 with no body yields AdRequired.
        val errorBody = response.errorBody()?.string().orEmpty()
        return when (response.code()) {
            402 -> if (errorBody.contains("subscription_expired")) ConnectResult.SubscriptionExpired else ConnectResult.AdRequired
            403 -> ConnectResult.ServerLocked
            409 -> ConnectResult.DeviceLimitReached
            // Only a 503 whose body contains protocol_unavailable means the protocol is down; any
            // other 503 is reported as NodeUnavailable.
            503 -> if (errorBody.contains("protocol_unavailable")) {
                ConnectResult.ProtocolUnavailable
            } else {
                ConnectResult.NodeUnavailable
            }
            else -> ConnectResult.Failed(response.code())
        }
    }

    override suspend fun reportOutcome(
        serverId: String,
        protocol: Int,
        phase: Int,
        outcome: Int,
        latencyMs: Int?,
        bytesAfterConnect: Long?,
        errorCode: String?
    ) {
        // Reporting is best effort; failures are ignored.
        runCatching {
            api.report(
                VpnReportRequest(
                    serverId = serverId,
                    protocol = protocol,
                    phase = phase,
                    outcome = outcome,
                    latencyMs = latencyMs,
                    bytesAfterConnect = bytesAfterConnect,
                    errorCode = errorCode,
                    idempotencyKey = UUID.randomUUID().toString()
                )
            )
        }
    }

    override suspend fun disconnect(sessionId: String): Boolean {
        val response = api.disconnect(DisconnectRequest(sessionId))
        if (response.isSuccessful) {
            secureStore.clearSession()
            return true
        }
        if (response.code() == 400 || response.code() == 404) {
            // The backend no longer has this active session (already ended or expired).
            // Clear the local session id as well.
            secureStore.clearSession()
            return true
        }
        // Any other failing status leaves the stored session untouched and reaches the caller as
        // HttpException.
        throw HttpException(response)
    }
}
