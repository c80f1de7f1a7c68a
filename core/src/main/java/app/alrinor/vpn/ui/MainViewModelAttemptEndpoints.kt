/*
 * Builds the ordered list of AWG endpoints to try for a granted node from its remembered ports,
 * the current network's ipv6 value and the response's ipv6First flag.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.AwgTransport
import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.tunnel.AwgEndpoints

internal suspend fun MainViewModel.attemptEndpoints(
    awg: AwgTransport,
    grantedServerId: String,
    response: ConnectResponse,
): List<String> {
    // AWG ports remembered for this node, over IPv4 and over IPv6.
    val rememberedPort = rememberedAwgPort(grantedServerId, ipv6 = false)
    val rememberedIpv6Port = rememberedAwgPort(grantedServerId, true)
    // AwgEndpoints.ordered decides the order itself; this function only gathers its inputs.
    return AwgEndpoints.ordered(
        awg = awg,
        rememberedPort = rememberedPort,
        rememberedV6Port = rememberedIpv6Port,
        deviceIpv6 = dependencies.networkMonitor.current().ipv6,
        ipv6First = response.ipv6First,
    )
}
