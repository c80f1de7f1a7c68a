package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.TunAddress
import app.alrinor.vpn.tunnel.TunAddressProvider

/**
 * Windows [TunAddressProvider] — picks a TUN transit range that is not already
 * in use on the host.
 *
 * Enumerating the current IPv4 addresses lets [TunAddress.pick] avoid a
 * collision with the `172.19.0.1/30` default.
 */
public object WindowsTunAddressProvider : TunAddressProvider {

    private const val TAG = "WinTunAddress"

    override fun current(): String {
        val picked = TunAddress.pick(readHostAddresses())
        // Logs only when pick moved off the default range; this literal has to match the default
        // named above, or the message fires on every call.
        if (picked != "172.19.0.1/30") {
            AppLog.i(TAG, "TUN address $picked (default 172.19.0.1/30 is taken on this host)")
        }
        return picked
    }

    private fun readHostAddresses(): List<TunAddress.Occupied> {
        val out = capture(
            "powershell", "-NoProfile", "-Command",
            "Get-NetIPAddress -AddressFamily IPv4 -ErrorAction SilentlyContinue | " +
                "ForEach-Object { Write-Output (\$_.IPAddress + '/' + \$_.PrefixLength) }",
        )
        // Malformed lines are dropped. Failed enumeration yields an empty string, so pick sees no
        // occupied ranges.
        return out.lineSequence().mapNotNull(::parseOccupied).toList()
    }

    private fun capture(vararg cmd: String): String = runCatching {
        val process = ProcessBuilder(*cmd)
            .redirectErrorStream(true)
            .start()
        // Output is read to end of stream before waitFor, so the child cannot block on a full
        // pipe. Stderr is merged in, but those lines fail parsing.
        val out = process.inputStream.bufferedReader().readText()
        process.waitFor()
        out
    }.getOrElse { e ->
        AppLog.w(TAG, "could not enumerate host addresses: ${e.message}")
        ""
    }

    /** Parses a `"192.168.1.23/24"` line into an [TunAddress.Occupied], or null if malformed. */
    private fun parseOccupied(line: String): TunAddress.Occupied? {
        val parts = line.trim().split('/')
        if (parts.size != 2) return null
        // Only the prefix is checked here; parts[0] is passed on unvalidated.
        val prefix = parts[1].toIntOrNull() ?: return null
        return TunAddress.Occupied(parts[0], prefix)
    }
}
