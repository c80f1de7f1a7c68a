package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.TunAddress
import app.alrinor.vpn.tunnel.TunAddressProvider

/**
 * Probes the host's occupied IPv4 space through `ifconfig -a` for the smart allocator.
 */
object MacOsTunAddressProvider : TunAddressProvider {

    private const val TAG = "MacOsTunAddress"

    override fun current(): String {
        val occupied = MacIfconfig.parse(capture(TAG, "/sbin/ifconfig", "-a"))
            .map { TunAddress.Occupied(it.address, it.prefixLength) }
        // An empty list is still passed to pick, so a failed capture or parse yields an address
        // chosen without knowing the host's ranges.
        if (occupied.isEmpty()) AppLog.w(TAG, "host addresses could not be read — the TUN address is picked blind")
        return TunAddress.pick(occupied).also {
            if (it != "172.19.0.1/30") {
                AppLog.i(TAG, "TUN address $it (172.19.0.1/30 is taken on this host)")
            }
        }
    }
}
