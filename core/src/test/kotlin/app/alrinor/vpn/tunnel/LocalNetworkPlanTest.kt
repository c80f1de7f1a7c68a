/*
 * Checks what LocalNetworkPlan captures for a /24 link network when local network access is off
 * and one next hop must stay reachable.
 */
package app.alrinor.vpn.tunnel

import app.alrinor.vpn.tunnel.LocalNetworkRoutes.Cidr
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LocalNetworkPlanTest {

    @Test
    fun `with local network access off the link network is captured whole but for its next hop`() {
        val selection = LocalNetworkRoutes.select(listOf(Cidr("192.168.77.2", 24)), emptyList())
        val capture = LocalNetworkPlan(selection, allowed = false, nextHops = listOf(Cidr("192.168.77.5", 32))).capture
        // The next hop's neighbour 192.168.77.4 is captured too: 255 addresses in all.
        assertTrue(Cidr("192.168.77.4", 32) in capture)
        // A /24 holds 256 addresses, and each captured prefix counts 2^(32 - prefix), so a total
        // of 255 means only the /32 next hop is left out.
        assertEquals(255L, capture.sumOf { 1L shl (32 - it.prefixLength) })
    }
}
