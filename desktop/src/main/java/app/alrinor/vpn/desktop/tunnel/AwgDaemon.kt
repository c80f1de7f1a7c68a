package app.alrinor.vpn.desktop.tunnel

/**
 * Holds no state; env is a read-only map built once.
 */
internal object AwgDaemon {
    /** Environment passed to the daemon: verbose log level. */
    val env: Map<String, String> = mapOf("LOG_LEVEL" to "verbose")
}
