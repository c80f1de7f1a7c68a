/*
 * Implements VpnGateway on top of AlriNorApi, turning HTTP responses into domain results. connect
 * builds a request with mode fixed at 0 plus the constructor's client type and engine, then maps
 * error status codes and markers in the error body to ConnectResult variants. reportOutcome never
 * throws, because failures are only logged. disconnect clears the stored session from secureStore
 * only when the server accepts it or answers 400 or 404, and throws otherwise.
 */
package app.alrinor.vpn.vpn

import app.alrinor.vpn.api.ApiException
import app.alrinor.vpn.api.AlriNorApi
import app.alrinor.vpn.api.dto.ConnectRequest
import app.alrinor.vpn.api.dto.DisconnectRequest
import app.alrinor.vpn.api.dto.QuotaResponse
import app.alrinor.vpn.api.dto.ServerItem
import app.alrinor.vpn.api.dto.VpnReportRequest
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.platform.randomUuid
import app.alrinor.vpn.storage.SecureStoreContract

class VpnRepository(
    private val api: AlriNorApi,
    private val secureStore: SecureStoreContract,
    private val clientType: Int = 0,
    private val proxyEngine: Int? = null,
) : VpnGateway {

    override suspend fun servers(): List<ServerItem> = api.servers().servers

    override suspend fun quota(): QuotaResponse = api.quota()

    /**
     * Copies the API response field by field, with deviceAllowance becoming allowance.
     */
    override suspend fun activeSession(): ActiveSessionState {
        val response = api.activeSession()
        return ActiveSessionState(
            session = response.session,
            activeDevices = response.activeDevices,
            allowance = response.deviceAllowance,
        )
    }

    override suspend fun connect(
        serverId: String,
        protocol: String,
        publicKey: String?,
        idempotencyKey: String?,
        previousSessionId: String?,
    ): ConnectResult {
        val response = api.connect(
            ConnectRequest(
                publicKey = publicKey,
                serverId = serverId,
                mode = 0,
                clientType = clientType,
                protocol = VpnReportCodes.protocolCode(protocol),
                idempotencyKey = idempotencyKey,
                engine = proxyEngine,
                previousSessionId = previousSessionId,
            ),
        )

        // A successful response with a null body throws IllegalStateException instead of returning
        // a result.
        if (response.isSuccessful) {
            return ConnectResult.Success(
                response.body ?: error("Empty connect response"),
            )
        }

        // A null error body becomes an empty string, so every marker check below fails and the
        // default branch is taken.
        val body = response.errorBody.orEmpty()
        return when (response.code) {
            // Markers are substring tests checked in order, so a body containing both markers
            // yields SubscriptionExpired, and a 402 with neither yields AdRequired.
            402 -> when {
                "subscription_expired" in body -> ConnectResult.SubscriptionExpired
                "daily_limit_reached" in body -> ConnectResult.DailyLimitReached
                else -> ConnectResult.AdRequired
            }
            403 -> ConnectResult.ServerLocked
            409 -> ConnectResult.DeviceLimitReached
            // Without the "protocol_unavailable" marker, any 503 is reported as NodeUnavailable.
            503 -> {
                if ("protocol_unavailable" in body) {
                    ConnectResult.ProtocolUnavailable
                } else {
                    ConnectResult.NodeUnavailable
                }
            }
            else -> ConnectResult.Failed(response.code)
        }
    }

    override suspend fun reportOutcome(
        serverId: String,
        protocol: Int,
        phase: Int,
        outcome: Int,
        latencyMs: Int?,
        bytesAfterConnect: Long?,
        errorCode: String?,
        transport: String?,
    ) {
        try {
            // Each call sends a new random nonce, and transport is cut to its first
            // MAX_TRANSPORT_LABEL characters (a 100-character label becomes 64).
            api.report(
                VpnReportRequest(
                    serverId = serverId,
                    protocol = protocol,
                    phase = phase,
                    outcome = outcome,
                    latencyMs = latencyMs,
                    bytesAfterConnect = bytesAfterConnect,
                    errorCode = errorCode,
                    nonce = randomUuid(),
                    transport = transport?.take(MAX_TRANSPORT_LABEL),
                ),
            )
        } catch (error: Throwable) {
            // Only the exception's class name is logged, not its message.
            AppLog.w(TAG, "report phase=$phase failed: ${error::class.simpleName}")
        }
    }

    override suspend fun disconnect(sessionId: String): Boolean {
        val response = api.disconnect(DisconnectRequest(sessionId))
        if (response.isSuccessful) {
            secureStore.clearSession()
            return true
        }
        // 400 and 404 are treated like success, so the session is cleared and true is returned.
        if (response.code == 400 || response.code == 404) {
            secureStore.clearSession()
            return true
        }
        // Any other status, such as 500, throws and leaves the stored session in place.
        throw ApiException(response.code, response.errorBody.orEmpty())
    }

    private companion object {
        const val TAG = "VpnRepository"
        /**
         * Upper bound on the length of the transport label sent by reportOutcome.
         */
        const val MAX_TRANSPORT_LABEL = 64
    }
}
