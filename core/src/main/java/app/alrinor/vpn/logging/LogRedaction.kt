package app.alrinor.vpn.logging

/**
 * Makes a log line safe to hand out: identifiers (UUIDs, long tokens and keys) are shortened to
 * their first characters, and the device's local (private-range) IPv4 address is hidden.
 */
object LogRedaction {
    private val uuid = Regex("\\b([0-9a-fA-F]{8})-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b")
    private val token = Regex("\\b(?=[A-Za-z_-]*\\d)([A-Za-z0-9_-]{6})[A-Za-z0-9_-]{26,}")
    private val localIpv4 = Regex("\\b(10\\.\\d{1,3}|192\\.168|172\\.(1[6-9]|2\\d|3[01]))\\.\\d{1,3}\\.\\d{1,3}\\b")

    fun redactLine(line: String): String =
        line.replace(uuid, "$1…").replace(token, "$1…").replace(localIpv4, "<local>")
}
