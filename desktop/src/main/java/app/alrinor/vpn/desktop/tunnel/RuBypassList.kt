package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog

/**
 * Список РФ-подсетей из ресурса [RESOURCE], по строке на запись.
 *
 * Читается лениво и кэшируется; если ресурса нет или он не читается —
 * пустой список.
 */
object RuBypassList {
    @Volatile
    private var cached: List<String>? = null

    fun lines(): List<String> =
        cached ?: runCatching {
            javaClass.getResourceAsStream(RESOURCE)?.reader(Charsets.UTF_8)?.buffered()
                ?.use { it.readLines() }
                ?: emptyList()
        }.getOrElse { e ->
            AppLog.w(TAG, "$RESOURCE is not readable: ${e.javaClass.simpleName}")
            // The empty fallback is cached too, so a failed read is not retried.
            emptyList()
        }.also { cached = it }

    private const val RESOURCE = "/ru_cidrs.txt"
    private const val TAG = "RuBypassList"
}
