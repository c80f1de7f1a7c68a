package app.alrinor.vpn.net

/**
 * A foreign (non-AlriNor) VPN active on the device.
 *
 * @property adapterName the colliding adapter name when it could be read
 *  (e.g. `"tun0"`), else null.
 */
data class ForeignVpn(
    val adapterName: String?,
)
