package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.LocalNetworkRoutes
import app.alrinor.vpn.tunnel.SmartBypassRoutes

/**
 * The Windows half of RU-direct routing: install the bypass routes, remove them afterwards.
 *
 * The selection itself lives in [SmartBypassRoutes]; this object only installs and removes
 * what it selects.
 */
object WindowsSmartBypass {
    private const val TAG = "WinSmartBypass"
    private const val RESOURCE = "/ru_cidrs.txt"

    /** What this run installed, kept so the log can say whether every one of them came back out. */
    @Volatile private var installed = 0

    /**
     * Installs the bypass routes for [link] and returns the prefixes laid down, for teardown.
     *
     * [domainRoutes] are installed through the same machinery as the list, in addition to it.
     *
     * Returns an empty list — leaving the tunnel a full tunnel — when there is nothing to bypass
     * or the gateway to bypass through cannot be identified.
     */
    fun apply(
        reserved: List<LocalNetworkRoutes.Cidr>,
        link: WindowsNetwork.PhysicalLink,
        smartMode: Boolean = true,
        domainRoutes: List<LocalNetworkRoutes.Cidr> = emptyList(),
    ): List<LocalNetworkRoutes.Cidr> {
        // With smart mode off, the list is skipped but domainRoutes are still installed.
        val lines = if (smartMode) load() else emptyList()
        if (smartMode && lines.isEmpty()) {
            AppLog.w(TAG, "smart mode: $RESOURCE is missing or empty, staying a full tunnel")
        }
        val selection = SmartBypassRoutes.select(lines.asSequence(), reserved)

        // A domain prefix that is also in the list is installed only once.
        val all = (selection.bypass + domainRoutes).distinct()
        if (all.isEmpty()) return emptyList()

        val nexthop = link.nextHop.trim()
        if (nexthop.isEmpty() || nexthop == "0.0.0.0") {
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

        // Routes for the same prefixes left by an earlier run are cleared before adding.
        val sweptPrior = WindowsIpForward.removeByPrefix(all)
        if (sweptPrior > 0) AppLog.i(TAG, "bypass: cleared $sweptPrior routes left by an earlier run")

        // One above the physical interface's own metric, or 9999 when that is unknown.
        val requestedMetric = link.interfaceMetric?.let { it + WindowsIpForward.METRIC_OVER_INTERFACE } ?: WindowsIpForward.FALLBACK_METRIC
        val started = System.currentTimeMillis()
        var metricUsed = requestedMetric
        var result = WindowsIpForward.add(all, nexthop, link.ifIndex, requestedMetric)

        // Nothing applied and error 160: retry once at metric 9999.
        if (result.applied == 0 && result.firstError == WindowsIpForward.ERROR_BAD_ARGUMENTS) {
            AppLog.w(TAG, "bypass: metric $requestedMetric refused, retrying at 9999")
            metricUsed = WindowsIpForward.FALLBACK_METRIC
            result = WindowsIpForward.add(all, nexthop, link.ifIndex, metricUsed)
        }

        val elapsed = System.currentTimeMillis() - started
        AppLog.i(
            TAG,
            "bypass: ${result.applied} routes (RU ${selection.bypass.size} + domains ${domainRoutes.size}) via " +
                "$nexthop if ${link.ifIndex} metric $metricUsed (interface ${link.interfaceMetric ?: "unknown"}) in ${elapsed}ms" +
                if (result.failed > 0) " (${result.failed} refused, first error ${result.firstError})" else ""
        )
        // Counts the routes actually applied, while every prefix is returned, so teardown also
        // clears prefixes whose add was refused.
        installed = result.applied
        return all
    }

    /** Removes the prefixes from an earlier [apply] and says plainly whether that succeeded. */
    fun remove(prefixes: List<LocalNetworkRoutes.Cidr>) {
        if (prefixes.isEmpty()) return
        val started = System.currentTimeMillis()
        val expected = installed
        // Reset before removing, so a second remove does not reconcile against the same count.
        installed = 0
        runCatching {
            WindowsIpForward.removeByPrefix(prefixes)
        }.onSuccess { removed ->
            val elapsed = System.currentTimeMillis() - started
            AppLog.i(TAG, "bypass: removed $removed routes in ${elapsed}ms" + reconciliation(expected, removed))
        }.onFailure { err ->
            // Not fatal: a leftover route is cleared by prefix at the next [apply].
            AppLog.w(TAG, "bypass: teardown failed: ${err.javaClass.simpleName}")
        }
    }

    /**
     * Says whether this run's own routes are all accounted for, in words a log reader can act on.
     */
    internal fun reconciliation(expected: Int, removed: Int): String {
        // No message when nothing was recorded or the counts match. E.g. 40 installed and 43
        // removed means 3 came from an earlier run; 37 removed means 3 remain.
        if (expected == 0 || expected == removed) return ""
        return if (removed > expected) {
            // Swept more than was installed: the rest were left by an earlier run.
            ", $expected installed by this run — the rest were left by an earlier one and are now swept"
        } else {
            // Fewer removed than installed: routes from this run stay in the table.
            ", but $expected were installed — ${expected - removed} ROUTES LEFT IN THE TABLE"
        }
    }

    private fun load(): List<String> {
        return RuBypassList.lines()
    }
}
