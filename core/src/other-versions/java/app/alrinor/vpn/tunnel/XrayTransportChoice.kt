package app.alrinor.vpn.tunnel

import app.alrinor.vpn.api.dto.XrayTransport

/**
 * One selectable transport for the Xray engine: a VLESS endpoint plus the stream network
 * to use with it (`tcp` | `grpc` | `xhttp`).
 *
 * Carries the VLESS `flow`/`servicePath` needed to render the outbound for each choice.
 */
data class XrayTransportChoice(
    val endpoint: String,
    /** Stream network: `tcp`, `grpc` or `xhttp`. */
    val network: String,
    val flow: String,
    val servicePath: String?,
) {
    /**
     * Combines network and endpoint, for example network grpc with endpoint e gives "grpc@e".
     */
    val label: String get() = "$network@$endpoint"

    /**
     * The sing-box `transport` block for gRPC/xHTTP (empty for tcp):
     * gRPC `{ type: "grpc", service_name }`, xHTTP `{ type: "http", path }`.
     */
    fun singBoxTransportBlock(): String = when (network) {
        // The leading blank lines and trailing comma let this be spliced into the outbound JSON
        // before the next field. tcp adds nothing. A null servicePath falls back to "grpc" here
        // and "/" for xHTTP.
        NETWORK_GRPC -> "\n\n                  \"transport\": { \"type\": \"grpc\", \"service_name\": \"${servicePath ?: "grpc"}\" },"
        // In sing-box, xHTTP is rendered as the "http" transport type.
        NETWORK_XHTTP -> "\n\n                  \"transport\": { \"type\": \"http\", \"path\": \"${servicePath ?: "/"}\" },"
        else -> ""
    }

    /**
     * The xray-core `streamSettings` body for gRPC/xHTTP (empty for tcp): gRPC
     * `grpcSettings.serviceName`, xHTTP `xhttpSettings.path` with `mode` auto.
     */
    fun xrayStreamSettings(): String = when (network) {
        NETWORK_GRPC -> "\n\n                    \"grpcSettings\": { \"serviceName\": \"${servicePath ?: "grpc"}\" },"
        NETWORK_XHTTP -> "\n\n                    \"xhttpSettings\": { \"path\": \"${servicePath ?: "/"}\", \"mode\": \"auto\" },"
        else -> ""
    }

    companion object {
        const val NETWORK_TCP = "tcp"
        const val NETWORK_GRPC = "grpc"
        const val NETWORK_XHTTP = "xhttp"

        /**
         * A blank network becomes tcp, and flow and servicePath are copied as given.
         */
        fun preferredOf(xray: XrayTransport): XrayTransportChoice = XrayTransportChoice(
            endpoint = xray.endpoint,
            network = xray.network.ifBlank { NETWORK_TCP },
            flow = xray.flow,
            servicePath = xray.servicePath,
        )

        /** Preferred endpoint first, then each alternative. */
        fun allOf(xray: XrayTransport): List<XrayTransportChoice> = buildList {
            // The preferred choice always comes first, so the list is never empty. Null
            // alternatives yield just this one element.
            add(preferredOf(xray))
            xray.alternatives.orEmpty().forEach { alt ->
                add(
                    XrayTransportChoice(
                        endpoint = alt.endpoint,
                        network = alt.network.ifBlank { NETWORK_TCP },
                        flow = alt.flow,
                        servicePath = alt.servicePath,
                    ),
                )
            }
        }
    }
}
