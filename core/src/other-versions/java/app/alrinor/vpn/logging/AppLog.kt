/*
 * Routes leveled log calls through a replaceable sink that by default prints to standard output.
 */
package app.alrinor.vpn.logging

object AppLog {
    enum class Level { INFO, WARN, ERROR }

    fun interface Sink {
        fun log(level: Level, tag: String, message: String, throwable: Throwable?)
    }

    /**
     * Volatile so a sink swapped on one thread is seen by logging calls on other threads.
     */
    @Volatile
    var sink: Sink = Sink { level, tag, message, throwable ->
        println("[$level] $tag: $message")
        throwable?.printStackTrace()
    }

    fun i(tag: String, message: String) = sink.log(Level.INFO, tag, message, null)
    fun w(tag: String, message: String, throwable: Throwable? = null) = sink.log(Level.WARN, tag, message, throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) = sink.log(Level.ERROR, tag, message, throwable)
}
