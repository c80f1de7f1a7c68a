package app.alrinor.vpn.tunnel

import app.alrinor.vpn.split.SplitTunnelConfig

interface TunnelController {
    /** True when permission is required before this tunnel may start. */
    fun needsPermission(): Boolean = false

    fun generateKeyPair(): TunnelKeyPair

    /** Bring the tunnel up with the given config text and [split] settings. */
    fun start(configText: String, split: SplitTunnelConfig = SplitTunnelConfig.OFF)

    fun stop()

    fun isActive(): Boolean

    /**
     * Returning null by default makes isPassingTraffic always false unless an implementation
     * overrides this.
     */
    fun stats(): TunnelStats? = null

    /**
     * True when the tunnel is running and has received bytes, i.e. traffic
     * actually flows through it.
     */
    fun isPassingTraffic(): Boolean = stats()?.let { it.isRunning && it.rxBytes > 0 } ?: false

    /**
     * Register a callback fired when the tunnel drops unexpectedly, i.e. not
     * via [stop]. No-op by default.
     */
    fun setOnUnexpectedStop(listener: (() -> Unit)?) {}
}
