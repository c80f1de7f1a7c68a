package app.alrinor.vpn.desktop.tunnel

/**
 * What is needed to bring the tunnel up: the UAPI configuration, the
 * interface address, the DNS servers, the endpoint as host:port and the MTU.
 *
 * [peerPublicKeyHex] is the peer's public key in hex (the UAPI encoding),
 * used for the handshake nudge. Empty by default.
 */
data class AwgSetup(
    val uapiSet: String,
    val address: String,
    val dnsServers: List<String>,
    val endpointHostPort: String,
    val mtu: Int = AwgUapi.DEFAULT_MTU,
    val peerPublicKeyHex: String = "",
)
