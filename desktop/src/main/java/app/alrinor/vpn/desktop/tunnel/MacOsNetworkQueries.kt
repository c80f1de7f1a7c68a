package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog

import java.util.concurrent.TimeUnit

private const val IFCONFIG = "/sbin/ifconfig"
private const val NETSTAT = "/usr/sbin/netstat"
private const val ROUTE = "/sbin/route"
private const val NETWORKSETUP = "/usr/sbin/networksetup"

private const val TIMEOUT_SECONDS = 10L

/** Run [cmd], returning its merged output — or "" on any failure, which every caller treats as "nothing found". */
internal fun capture(tag: String, vararg cmd: String): String = runCatching {
    val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
    // Output is read to the end before waiting, so the process never blocks on a full pipe.
    val out = process.inputStream.bufferedReader().use { it.readText() }
    if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) process.destroyForcibly()
    out
}.getOrElse {
    AppLog.w(tag, "could not run ${cmd.firstOrNull()}: ${it.message}")
    ""
}

/** A dotted IPv4 address as its 32-bit value, or null if it is malformed. */
internal fun toIpv4(value: String): Long? {
    val parts = value.trim().split('.')
    if (parts.size != 4) return null
    var result = 0L
    for (part in parts) {
        // Rejects signs, spaces and over-long parts, so toInt cannot throw.
        if (part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' }) return null
        val octet = part.toInt()
        if (octet > 255) return null
        result = (result shl 8) or octet.toLong()
    }
    return result
}
