package app.alrinor.vpn.desktop.tunnel

/**
 * macOS network services as `networksetup -listnetworkserviceorder` presents them: each service's
 * name, its order number, and the hardware port and device carrying it.
 */
internal object MacNetworkServices {

    data class Service(val name: String, val hardwarePort: String, val order: Int)

    /** Maps each carrying device to the service holding it, first listed wins. */
    fun parse(raw: String): Map<String, Service> {
        /**
         * A LinkedHashMap keeps the devices in listing order.
         */
        val byDevice = LinkedHashMap<String, Service>()
        var order = 0
        var name = ""
        for (line in raw.lineSequence()) {
            val trimmed = line.trim()
            val hardwareLine = HEADER.matchEntire(trimmed)
            if (hardwareLine != null) {
                // An order number that does not parse falls back to 0.
                order = hardwareLine.groupValues[1].toIntOrNull() ?: 0
                name = hardwareLine.groupValues[2].trim()
                continue
            }
            val deviceLine = DEVICE.matchEntire(trimmed) ?: continue
            val device = deviceLine.groupValues[2].trim()
            // Device lines before any header, or with an empty device, are dropped.
            if (device.isNotEmpty() && name.isNotEmpty()) {
                // putIfAbsent keeps the first service listed for a device, and later ones are
                // ignored.
                byDevice.putIfAbsent(device, Service(name, deviceLine.groupValues[1].trim(), order))
            }
        }
        return byDevice
    }

    // `(1) Wi-Fi`, with an asterisk before the number for a disabled service: `(*3) Wi-Fi`.
    private val HEADER = Regex("""\(\*?(\d+)\)\s+(.+)""")
    private val DEVICE = Regex("""\(Hardware Port:\s*(.*?),\s*Device:\s*(.*?)\)""")
}
