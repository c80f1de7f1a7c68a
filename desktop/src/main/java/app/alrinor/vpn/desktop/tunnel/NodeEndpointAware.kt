package app.alrinor.vpn.desktop.tunnel

/**
 * Раннер, знающий адрес активного узла.
 *
 * [nodeEndpointAddress] = адрес (host:port) активного узла или `null`, если адреса нет.
 */
internal interface NodeEndpointAware {
    fun nodeEndpointAddress(): String?
}
