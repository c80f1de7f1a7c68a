package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.net.ForeignVpn
import app.alrinor.vpn.net.VpnConflictProbe

/**
 * Windows [VpnConflictProbe] — detects another VPN client already holding the
 * default route.
 *
 * The probe reads the IPv4 default routes and lets [DefaultRouteTable] decide
 * whether a foreign VPN owns them.
 */
public class WindowsVpnConflictProbe : VpnConflictProbe {

    private companion object {
        private const val TAG = "WinVpnConflict"
    }

    override suspend fun foreignVpnHoldingDefaultRoute(): ForeignVpn? {
        // Each metric is already RouteMetric plus InterfaceMetric (for example 0 + 25 = 25), the
        // sum Windows ranks routes by.
        val routes = DefaultRouteTable.parse(readDefaultRoutes())
        // An empty table, including a failed read, counts as no conflict rather than an error.
        if (routes.isEmpty()) return null

        val foreignOwner = DefaultRouteTable.foreignVpn(routes) ?: return null
        AppLog.w(
            TAG,
            "default route is held by '${foreignOwner.alias}' (${foreignOwner.description}), " +
                "prefix /${foreignOwner.prefixLength} metric ${foreignOwner.effectiveMetric}",
        )
        // Only the alias leaves the probe; description, prefix and metric go to the log.
        return ForeignVpn(foreignOwner.alias)
    }

    /**
     * Reads the IPv4 default routes (including the `0.0.0.0/1` and `128.0.0.0/1`
     * halves) of adapters that are up, as pipe-separated lines:
     * `prefix|effectiveMetric|alias|description|addresses-csv`.
     * Empty when the route table cannot be read.
     */
    private fun readDefaultRoutes(): String = capture(
        "powershell", "-NoProfile", "-Command",
        "Get-NetRoute -AddressFamily IPv4 -ErrorAction SilentlyContinue | " +
            "Where-Object { \$_.DestinationPrefix -eq '0.0.0.0/0' -or \$_.DestinationPrefix -eq '0.0.0.0/1' -or \$_.DestinationPrefix -eq '128.0.0.0/1' } | " +
            "ForEach-Object { " +
            "\$a = Get-NetAdapter -ifIndex \$_.ifIndex -ErrorAction SilentlyContinue; " +
            "if (\$a -and \$a.Status -eq 'Up') { " +
            "\$im = (Get-NetIPInterface -InterfaceIndex \$_.ifIndex -AddressFamily IPv4 -ErrorAction SilentlyContinue | Select-Object -First 1).InterfaceMetric; " +
            "\$ips = ((Get-NetIPAddress -InterfaceIndex \$_.ifIndex -AddressFamily IPv4 -ErrorAction SilentlyContinue | ForEach-Object { \$_.IPAddress }) -join ','); " +
            "Write-Output (\$_.DestinationPrefix + '|' + ([int]\$_.RouteMetric + [int]\$im) + '|' + \$a.Name + '|' + \$a.InterfaceDescription + '|' + \$ips) " +
            "} }",
    )

    private fun capture(vararg cmd: String): String = runCatching {
        val process = ProcessBuilder(*cmd)
            .redirectErrorStream(true)
            .start()
        // Draining output before waitFor avoids a pipe deadlock. Merged error text reaches the
        // parser, and a start failure yields "".
        val out = process.inputStream.bufferedReader().readText()
        process.waitFor()
        out
    }.getOrElse { e ->
        AppLog.w(TAG, "could not read the route table: ${e.message}")
        ""
    }
}
