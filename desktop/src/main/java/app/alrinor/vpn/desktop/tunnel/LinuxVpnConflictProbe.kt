package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.net.ForeignVpn
import app.alrinor.vpn.net.VpnConflictProbe

/**
 * The Linux conflict probe: it never reports a foreign VPN holding the default route.
 */
class LinuxVpnConflictProbe : VpnConflictProbe {

    /**
     * Always null, so no foreign VPN is ever reported on Linux.
     */
    override suspend fun foreignVpnHoldingDefaultRoute(): ForeignVpn? = null
}
