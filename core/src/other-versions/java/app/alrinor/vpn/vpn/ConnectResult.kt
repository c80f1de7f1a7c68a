/*
 * Lists how a connect request can end: success carrying the server response, one of several named
 * refusals, or a failure holding only a numeric status code.
 */
package app.alrinor.vpn.vpn

import app.alrinor.vpn.api.dto.ConnectResponse

sealed interface ConnectResult {
    data class Success(val response: ConnectResponse) : ConnectResult

    data object AdRequired : ConnectResult

    data object SubscriptionExpired : ConnectResult

    data object ServerLocked : ConnectResult

    data object DeviceLimitReached : ConnectResult

    data object NodeUnavailable : ConnectResult

    data object ProtocolUnavailable : ConnectResult

    data class Failed(val statusCode: Int) : ConnectResult
}
