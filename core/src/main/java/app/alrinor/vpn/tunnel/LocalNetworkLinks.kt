/*
 * Single-method source of link networks; None always returns an empty list.
 */
package app.alrinor.vpn.tunnel

fun interface LocalNetworkLinks {

    fun links(): List<LocalNetworkRoutes.Cidr>

    companion object {
        val None: LocalNetworkLinks = LocalNetworkLinks { emptyList() }
    }
}
