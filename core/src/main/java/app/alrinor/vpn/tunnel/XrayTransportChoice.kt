package app.alrinor.vpn.tunnel

import app.alrinor.vpn.api.dto.XrayTransport

data class XrayTransportChoice(
    val endpoint: String,
    val network: String,
    val flow: String,
    val servicePath: String?,
) {
    val label: String get() = "$network@$endpoint"

    /** Host-free report label — `tcp:443`, `tcp6:443`, `xhttp6:8443`. */
    val reportLabel: String
        get() {
            val nw = if (isIpv6) "${network}6" else network
            // The port is taken after the last colon, so "[2001:db8::1]:8443" with xhttp gives
            // "xhttp6:8443". With no colon, or a non-numeric tail, the label is the network alone.
            val port = endpoint.substringAfterLast(':', "").toIntOrNull()
            return if (port != null) "$nw:$port" else nw
        }

    /**
     * Only the bracketed host form counts as IPv6, so a bare v6 literal without brackets is
     * treated as v4.
     */
    val isIpv6: Boolean get() = endpoint.startsWith('[')

    // The stream settings for this transport, as an indented fragment for the
    // client config. Empty for plain TCP; grpc/xhttp carry their transport block.

    /** sing-box streamSettings fragment. */
    fun singBoxTransportBlock(): String = when (network) {
        NETWORK_GRPC -> {
            val svc = servicePath ?: "grpc"
            "\n\n                  \"transport\": { \"type\": \"grpc\", \"service_name\": \"$svc\" },"
        }
        NETWORK_XHTTP -> {
            // XHTTP is mapped onto sing-box's HTTP transport.
            val svc = servicePath ?: "/"
            "\n\n                  \"transport\": { \"type\": \"http\", \"path\": \"$svc\" },"
        }
        else -> ""
    }

    /** Xray-core streamSettings fragment. */
    fun xrayStreamSettings(): String = when (network) {
        NETWORK_GRPC -> {
            val svc = servicePath ?: "grpc"
            "\n\n                    \"grpcSettings\": { \"serviceName\": \"$svc\" },"
        }
        NETWORK_XHTTP -> {
            val path = servicePath ?: "/"
            "\n\n                    \"xhttpSettings\": { \"path\": \"$path\", \"mode\": \"auto\" },"
        }
        else -> ""
    }

    companion object {
        const val NETWORK_TCP = "tcp"
        const val NETWORK_GRPC = "grpc"
        const val NETWORK_XHTTP = "xhttp"

        /**
         * A blank network becomes tcp, so the block builders return "" for it.
         */
        fun preferredOf(xray: XrayTransport): XrayTransportChoice =
            XrayTransportChoice(
                endpoint = xray.endpoint,
                network = xray.network.ifBlank { NETWORK_TCP },
                flow = xray.flow,
                servicePath = xray.servicePath,
            )

        /**
         * Preferred + every alternative offered by the node, filtered by the
         * device's IPv6 reachability and kept in node order.
         *
         * [ipv6First] puts every `[v6]` endpoint ahead of every v4 one.
         *
         * [deviceIpv6] = null → no device filter;
         * false → drop every `[v6]` endpoint (IPv4-only device); true → keep them.
         */
        fun allOf(
            xray: XrayTransport,
            deviceIpv6: Boolean? = null,
            ipv6First: Boolean = false,
        ): List<XrayTransportChoice> {
            // Only false drops anything; null and true keep every endpoint.
            val all = offeredBy(xray).filter {
                when (deviceIpv6) {
                    null -> true
                    false -> !it.isIpv6
                    true -> true
                }
            }
            // All v6 endpoints up front, in node order, ahead of every v4.
            // Takes precedence over deviceIpv6.
            if (ipv6First) return all.filter { it.isIpv6 } + all.filterNot { it.isIpv6 }
            // Otherwise, on an IPv6-capable device, keep the top preference in
            // front, then v6-first among the rest.
            if (deviceIpv6 != true) return all
            // The top preference stays first even when it is v4; only the rest are regrouped.
            // Example: [v4a, v6b, v4c, v6d] becomes [v4a, v6b, v6d, v4c].
            val head = all.take(1)
            val tail = all.drop(1)
            return head + tail.filter { it.isIpv6 } + tail.filterNot { it.isIpv6 }
        }

        /**
         * Same candidate set, priority reorder: entries marked reachable come
         * first, then the rest, each in their original order. If none is
         * reachable, the order is kept. No transport is dropped.
         */
        fun reachableFirst(
            ordered: List<XrayTransportChoice>,
            reachable: List<Boolean?>,
        ): List<XrayTransportChoice> {
            // Indexes past the end of reachable, and null entries, count as not reachable. So a
            // shorter list only promotes the entries it marks true.
            if (reachable.none { it == true }) return ordered
            return ordered.filterIndexed { i, _ -> reachable.getOrNull(i) == true } +
                ordered.filterIndexed { i, _ -> reachable.getOrNull(i) != true }
        }

        /**
         * The preferred entry always comes first, followed by alternatives in node order.
         * Duplicates are not removed, and null alternatives yield one entry.
         */
        private fun offeredBy(xray: XrayTransport): List<XrayTransportChoice> = buildList {
            add(preferredOf(xray))
            xray.alternatives?.forEach {
                add(
                    XrayTransportChoice(
                        endpoint = it.endpoint,
                        network = it.network.ifBlank { NETWORK_TCP },
                        flow = it.flow,
                        servicePath = it.servicePath,
                    ),
                )
            }
        }
    }
}
