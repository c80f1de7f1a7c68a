package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.LocalNetworkRoutes.Cidr
import app.alrinor.vpn.tunnel.SmartBypassRoutes

/**
 * Keeps Russian destinations off the tunnel on macOS.
 *
 * The prefixes are installed as static routes through the physical link's gateway, and they win
 * by longest match because they are more specific than the tunnel default.
 */
object MacOsSmartBypass {

    private const val TAG = "MacSmartBypass"

    /** How many prefixes this app installed, for the teardown check. */
    @Volatile
    private var installed = 0

    /**
     * Picks the destinations, installs the bypass routes and returns the selected CIDRs.
     */
    fun apply(
        reserved: List<Cidr>,
        link: MacOsNetwork.PhysicalLink,
        smartMode: Boolean = true,
        domainRoutes: List<Cidr> = emptyList()
    ): List<Cidr> {
        // With smart mode off no list is read, but domain routes are still bypassed.
        val lines = if (smartMode) RuBypassList.lines() else emptyList()
        if (smartMode && lines.isEmpty()) {
            AppLog.w(TAG, "smart mode: the prefix list is empty, staying a full tunnel")
        }
        val selection = SmartBypassRoutes.select(lines.asSequence(), reserved)
        // IPs a routed domain resolved to ride the same static routes
        val prefixes = (selection.bypass + domainRoutes).distinct()
        // Nothing to route, so installed keeps its old value and no gateway check is made.
        if (prefixes.isEmpty()) return emptyList()

        link.nextHop.trim().takeUnless { it.isEmpty() || it == "0.0.0.0" } ?: run {
            AppLog.w(TAG, "bypass: no gateway on the physical default route, staying a full tunnel")
            return emptyList()
        }
        if (selection.skippedCount > 0) {
            AppLog.w(
                TAG,
                "smart mode: ${selection.skippedCount} prefixes not bypassed, e.g. " +
                    selection.skipped.joinToString { "${it.cidr} (${it.reason})" }
            )
        }
        // a route left by a run that died without tearing down points at its gateway, not ours
        val leftover = MacOsNetwork.removeBypassRoutes(prefixes)
        if (leftover > 0) AppLog.i(TAG, "bypass: cleared $leftover routes left by an earlier run")
        // The count from this run is what remove() later checks the teardown against.
        installed = MacOsNetwork.addBypassRoutes(prefixes, link)
        AppLog.i(TAG, "bypass: $installed routes (RU ${selection.bypass.size} + domains ${domainRoutes.size})")
        return prefixes
    }

    /**
     * Tears the bypass down and checks that every installed route is gone.
     */
    fun remove(prefixes: List<Cidr>) {
        if (prefixes.isEmpty()) return
        val expected = installed
        // Reset before removing, so a failed or repeated teardown does not compare against a stale
        // count.
        installed = 0
        runCatching { MacOsNetwork.removeBypassRoutes(prefixes) }
            .onSuccess { removed -> reconcile(expected, removed) }
            .onFailure { e -> AppLog.w(TAG, "bypass: teardown failed: ${e.javaClass.simpleName}") }
    }

    /**
     * Compares the removed count with what this run installed.
     */
    private fun reconcile(expected: Int, removed: Int) {
        when {
            // A zero expected count means no install is on record, so any removed count passes
            // silently.
            expected == 0 || expected == removed -> Unit
            // More removed than installed means earlier runs' leftovers were cleared too, which is
            // not an error.
            removed > expected -> AppLog.i(
                TAG,
                "bypass: removed $removed routes, $expected installed by this run — the rest were left by earlier ones"
            )
            else -> AppLog.w(
                TAG,
                "bypass: removed $removed of $expected — ${expected - removed} ROUTES LEFT IN THE TABLE"
            )
        }
    }
}
