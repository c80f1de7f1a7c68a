package app.alrinor.vpn.power

/**
 * Reports whether the platform lets the app keep doing work while not on screen.
 */
interface BackgroundWorkGateway {
    /** True when background execution is permitted. */
    fun isUnrestricted(): Boolean

    /** Default that always reports background execution as permitted. */
    object Unrestricted : BackgroundWorkGateway {
        /**
         * Never reports a restriction, so every caller proceeds with background work.
         */
        override fun isUnrestricted(): Boolean = true
    }
}
