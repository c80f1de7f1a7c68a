package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.tunnel.LocalNetworkLinks
import app.alrinor.vpn.tunnel.LocalNetworkRoutes

/**
 * The directly-attached segments on Linux: the addresses of the link that carries the physical
 * default route (see [LinuxNetwork]), or none when there is no such link.
 */
object LinuxLocalNetwork : LocalNetworkLinks {

    /**
     * With no physical default-route link this returns an empty list, so no segment counts as
     * directly attached.
     */
    override fun links(): List<LocalNetworkRoutes.Cidr> = LinuxNetwork.physicalLink()?.addresses ?: emptyList()
}
