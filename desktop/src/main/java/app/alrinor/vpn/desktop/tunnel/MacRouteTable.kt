package app.alrinor.vpn.desktop.tunnel

/**
 * Парсит вывод `netstat -rn` и `route get … interface:` на macOS: находит default-маршруты
 * и интерфейс, через который идёт маршрут.
 */
internal object MacRouteTable {

    /**
     * Префиксы имён туннельных интерфейсов: `utun`, `ipsec`, PPP (`ppp`, `gpd`),
     * TUN/TAP-драйверы (`tap`, `tun`) и WireGuard (`wg`).
     */
    private val TUNNEL_PREFIXES = listOf("utun", "ipsec", "ppp", "gpd", "tap", "tun", "wg")
    /**
     * Runs of spaces or tabs count as one separator, so the column widths in netstat output do not
     * matter.
     */
    private val WHITESPACE = Regex("\\s+")
    // Имя сетевого интерфейса macOS — буква, затем другие буквы/цифры, и обязательно
    // оканчивается цифрой. Выбираем его среди полей строки маршрута, не полагаясь
    // на позицию столбца.
    private val IFACE_NAME = Regex("[a-z][a-z0-9]*[0-9]")

    fun isTunnel(iface: String): Boolean {
        // Matching ignores case and checks prefixes only, so `UTUN3`, `utun4` and `wg0` all count
        // as tunnels.
        val name = iface.lowercase()
        return TUNNEL_PREFIXES.any { name.startsWith(it) }
    }

    /**
     * Default-маршруты в выводе `netstat -rn`: destination `default` или IPv4 LHS `/0`/`/1`.
     * Host-, LAN- и VPN-маршруты сюда не попадают.
     */
    fun parseNetstat(raw: String): List<DefaultRoute> {
        val routes = mutableListOf<DefaultRoute>()
        for (line in raw.lineSequence()) {
            // Blank lines split into a single empty token, and the filter drops it so they fail
            // the size check.
            val tokens = line.trim().split(WHITESPACE).filter { it.isNotEmpty() }
            // нужно минимум: dest, gateway, flags, iface.
            if (tokens.size < 4) continue
            // IPv6 destinations such as `::/0` give null here because their network part fails
            // `expand`.
            val prefixLength = defaultPrefixLength(tokens[0]) ?: continue
            // The last name-shaped token is taken as the interface. Flag strings like `UGScg`
            // contain uppercase letters and numeric columns start with a digit, so neither
            // matches.
            val iface = tokens.lastOrNull { it.matches(IFACE_NAME) } ?: continue
            routes += DefaultRoute(
                iface = iface,
                prefixLength = prefixLength,
                scoped = tokens[2].contains('I'),
            )
        }
        return routes
    }

    /**
     * Вывод `route get` — первая строка с `interface:`. Возвращает имя интерфейса
     * (напр. `en0`) или null, если строка не найдена/пуста.
     */
    fun parseRouteGetInterface(raw: String): String? {
        val ifaceLine = raw.lineSequence()
            .map { it.trim() }
            .find { it.startsWith("interface:") }
            ?.removePrefix("interface:")
            ?.trim()
            .orEmpty()
        // A missing `interface:` line and an empty value after it both give null.
        return ifaceLine.ifEmpty { null }
    }

    /**
     * Возвращает префикс default-маршрута или null. Destination `default` даёт prefix 0;
     * для IPv4 принимается `/0` с любой корректной сетью и `/1` с сетью `0.0.0.0` или
     * `128.0.0.0` (недостающие октеты дополняются нулями).
     */
    fun defaultPrefixLength(destination: String): Int? {
        if (destination == "default") return 0
        val slash = destination.indexOf('/')
        if (slash <= 0) return null
        val prefix = destination.substring(slash + 1).toIntOrNull() ?: return null
        val network = expand(destination.substring(0, slash)) ?: return null
        return when {
            prefix == 0 -> 0
            prefix == 1 && (network == "0.0.0.0" || network == "128.0.0.0") -> 1
            else -> null
        }
    }

    /** Дополняет IPv4-сеть нулевыми октетами до четырёх; null при пустых или неверных октетах. */
    private fun expand(network: String): String? {
        val parts = network.split('.')
        if (parts.isEmpty() || parts.size > 4) return null
        // An empty part parses to null, and `null != false` is true, so it is rejected along with
        // values outside 0..255. For example, `10.256` fails.
        if (parts.any { it.toIntOrNull()?.let { n -> n !in 0..255 } != false }) return null
        return (parts + List(4 - parts.size) { "0" }).joinToString(".")
    }

    /**
     * Default-маршрут: [prefixLength] — его CIDR-префикс (0 для `default`),
     * а [scoped] — наличие флага I в столбце флагов.
     */
    data class DefaultRoute(val iface: String, val prefixLength: Int, val scoped: Boolean)
}
