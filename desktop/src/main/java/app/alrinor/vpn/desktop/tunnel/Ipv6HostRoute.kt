package app.alrinor.vpn.desktop.tunnel

/**
 * An IPv6 address's route as reported by `ip -6 route get`: the [gateway] (null when there is
 * no `via`) and the [iface] the traffic leaves through.
 */
data class Ipv6HostRoute(
    val address: String,
    val gateway: String?,
    val iface: String,
)
