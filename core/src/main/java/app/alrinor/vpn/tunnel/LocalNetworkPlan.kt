/*
 * Turns a route selection into routes to exclude from the tunnel when allowed, or routes to
 * capture when not; UNCHANGED disallows with an empty selection.
 */
package app.alrinor.vpn.tunnel

data class LocalNetworkPlan(
    val selection: LocalNetworkRoutes.Selection,
    val allowed: Boolean,
    val nextHops: List<LocalNetworkRoutes.Cidr> = emptyList(),
) {
    val exclude: List<LocalNetworkRoutes.Cidr> get() = if (allowed) selection.excluded else emptyList()

    val capture: List<LocalNetworkRoutes.Cidr> get() = if (allowed) emptyList()
    else LocalNetworkRoutes.capture(selection.linkNetworks, nextHops)

    companion object {
        val UNCHANGED = LocalNetworkPlan(LocalNetworkRoutes.Selection(), allowed = false)
    }
}
