/*
 * Supplies the current tunnel address, with TunAddress.DEFAULT as the default.
 */
package app.alrinor.vpn.tunnel

fun interface TunAddressProvider {
    fun current(): String

    companion object {
        val Default = TunAddressProvider { TunAddress.DEFAULT }
    }
}
