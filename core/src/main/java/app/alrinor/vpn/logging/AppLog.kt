package app.alrinor.vpn.logging

/**
 * Tiny diagnostic-logging facade. Messages route through a swappable [Sink]
 * so diagnostics can be observed without pulling in a logging framework; the
 * default sink prints a line to stdout and the stack trace of any throwable.
 *
 * Callers must not pass secrets in [message]/[tag].
 */
object AppLog {
    enum class Level { INFO, WARN, ERROR }

    fun interface Sink {
        fun log(level: Level, tag: String, message: String, throwable: Throwable?)
    }

    /**
     * Volatile so a sink swapped on one thread is seen by logging calls on other threads.
     */
    @Volatile
    var sink: Sink =
        Sink { level, tag, message, throwable ->
            println("[$level] $tag: $message")
            // printStackTrace writes to stderr, so the trace can interleave apart from the stdout
            // line.
            throwable?.printStackTrace()
        }

    /**
     * INFO entries never carry a throwable.
     */
    fun i(tag: String, message: String) = sink.log(Level.INFO, tag, message, null)

    fun w(tag: String, message: String, throwable: Throwable? = null) =
        sink.log(Level.WARN, tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) =
        sink.log(Level.ERROR, tag, message, throwable)
}
