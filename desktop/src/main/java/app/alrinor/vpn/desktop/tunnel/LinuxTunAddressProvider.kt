package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.TunAddress
import app.alrinor.vpn.tunnel.TunAddressProvider

/**
 * Picks the TUN address on Linux, steering clear of every address the host's interfaces already hold.
 */
object LinuxTunAddressProvider : TunAddressProvider {

    override fun current(): String {
        val occupied = LinuxNetwork.allAddresses().map { TunAddress.Occupied(it.address, it.prefixLength) }
        // An empty list still yields an address from pick; the warning records that host addresses
        // were not checked for collisions.
        if (occupied.isEmpty()) AppLog.w(TAG, "host addresses could not be read — the TUN address is picked blind")
        return TunAddress.pick(occupied)
    }

    private const val TAG = "LinuxTunAddress"
}
