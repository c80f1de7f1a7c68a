package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.tunnel.XrayTransportChoice

// Nested helper types of MainViewModel: a connection attempt, the UI events, a pending connection
// awaiting completion, and the outcome of restoring a tunnel.
class MainViewModel {
    private companion object

    /** Something the UI has to do that only an Activity can — opening a URL, or sharing text. */
    sealed interface Event {
        /** Asks the user for permission to set up the tunnel. */
        data object RequestTunnelPermission : Event
        data class OpenUrl(val url: String) : Event
        /** A share sheet wanted; the Activity owns the `Intent`. */
        data class ShareText(val text: String) : Event
    }

    /**
     * The private key is nullable, so a pending connection may carry the response and config text
     * without one.
     */
    private data class PendingConnection(
        val response: ConnectResponse,
        val awgPrivateKey: String?,
        val configText: String,
    )

    /**
     * Transport defaults to null, so an attempt built from server and protocol alone carries no
     * transport choice.
     */
    private data class Attempt(
        val serverId: String,
        val protocol: String,
        val transport: XrayTransportChoice? = null,
    )

    private enum class RestoreOutcome {
        RESTORED,
        NO_EGRESS,
        NO_TUNNEL,
    }
}
