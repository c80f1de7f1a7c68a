/*
 * Records how long each named phase took since the previous mark, measured on the monotonic
 * nanosecond clock.
 */
package app.alrinor.vpn.desktop.tunnel

/** Per-phase elapsed-time log (" name=Nms" per marked phase). */
class Budget {
    private val started = System.nanoTime()
    private var last = started
    private val phases = StringBuilder()

    fun mark(name: String) {
        val now = System.nanoTime()
        // Division truncates, so a phase under 1 ms shows as 0ms.
        phases.append(" $name=${(now - last) / 1_000_000}ms")
        last = now
    }

    fun total(): Long = (System.nanoTime() - started) / 1_000_000

    override fun toString(): String = phases.toString()
}
