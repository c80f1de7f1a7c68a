package app.alrinor.vpn.vpn

import app.alrinor.vpn.api.dto.ConnectResponse

/**
 * Result of trying to connect (starting the VPN).
 *
 * [Success] carries the backend's [ConnectResponse].
 * The other cases tell the UI exactly why we could NOT connect.
 */
sealed interface ConnectResult {
    /** Backend accepted the connect request. */
    data class Success(val response: ConnectResponse) : ConnectResult

    /** An ad must be watched before connecting. */
    data object AdRequired : ConnectResult

    /** Daily limit reached; user must wait. */
    data object DailyLimitReached : ConnectResult

    /** Subscription expired. */
    data object SubscriptionExpired : ConnectResult

    /** Chosen server needs a tier the user does NOT have. */
    data object ServerLocked : ConnectResult

    /** User is already attached to another node. */
    data object DeviceLimitReached : ConnectResult

    /** Server temporarily unavailable. */
    data object NodeUnavailable : ConnectResult

    /** Requested protocol cannot be used. */
    data object ProtocolUnavailable : ConnectResult

    /** Any other failure, with its status code. */
    data class Failed(val statusCode: Int) : ConnectResult
}
