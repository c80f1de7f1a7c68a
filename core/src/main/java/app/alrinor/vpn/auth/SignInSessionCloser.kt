package app.alrinor.vpn.auth

interface SignInSessionCloser {
    /**
     * Invoked just before a fresh sign-in to close the active session.
     */
    suspend fun closeBeforeSignIn()

    /**
     * Whether the tunnel was up going into the [closeBeforeSignIn] that this call pairs
     * with; that state is consumed on read.
     */
    fun consumeTunnelWasUp(): Boolean

    /** No-op closer. */
    object None : SignInSessionCloser {
        /**
         * Closes nothing, so the paired consumeTunnelWasUp must report false.
         */
        override suspend fun closeBeforeSignIn() = Unit

        /**
         * Always false, because this closer never saw a tunnel to close.
         */
        override fun consumeTunnelWasUp(): Boolean = false
    }
}
