package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.LocalNetworkLinks
import app.alrinor.vpn.tunnel.LocalNetworkRoutes

/** Finds the IPv4 subnets of the physical default-route interface, via PowerShell. */
object WindowsLocalNetwork : LocalNetworkLinks {
    private const val TAG = "WinLocalNetwork"

    override fun links(): List<LocalNetworkRoutes.Cidr> {
        // Select-Object -First 1 after sorting by RouteMetric keeps at most one route, so every
        // CIDR comes from a single interface, with one line per IPv4 address on it.
        val script = "\$r = Get-NetRoute -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue | Where-Object { \$_.NextHop -ne '0.0.0.0' -and \$_.NextHop -ne '::' } | ForEach-Object { \$a = Get-NetAdapter -ifIndex \$_.ifIndex -ErrorAction SilentlyContinue; if (\$a -and \$a.InterfaceDescription -notmatch 'WireGuard|Wintun|sing-tun|TAP|OpenVPN|WARP|Tailscale|VPN') { \$_ } } | Sort-Object RouteMetric | Select-Object -First 1; if (\$r) { Get-NetIPAddress -InterfaceIndex \$r.ifIndex -AddressFamily IPv4 -ErrorAction SilentlyContinue | ForEach-Object { Write-Output (\$_.IPAddress + '/' + \$_.PrefixLength) } }"

        // One CIDR per output line; lines that do not parse are dropped.
        val links = capture("powershell", "-NoProfile", "-Command", script)
            .lineSequence()
            .mapNotNull { LocalNetworkRoutes.parse(it) }
            .filter { it.prefixLength < 32 } // a /32 host is not a network worth bypassing
            .toList()

        if (links.isEmpty()) {
            AppLog.i(TAG, "no physical default-route interface with an IPv4 subnet")
        }
        return links
    }

    private fun capture(vararg cmd: String): String =
        runCatching {
            val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            // Closing stdin gives PowerShell end of input at once, instead of leaving it an open
            // pipe.
            process.outputStream.close()
            // Output is read to the end before waitFor, so a full pipe buffer cannot stall the
            // child while we wait. Merged stderr text goes to the same parser.
            val out = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
            out
        }.getOrElse { err ->
            AppLog.w(TAG, "could not read the machine's own subnet: ${err.message}")
            ""
        }
}
