package app.alrinor.vpn.net

/**
 * Resolves domains to address literals.
 */
interface DomainResolver {
    /**
     * Resolves each of [domains] to its address literals.
     *
     * @param domains hostnames to resolve.
     * @return map of `domain -> resolved address literals`.
     */
    suspend fun resolve(domains: Set<String>): Map<String, List<String>>

    /**
     * 2_000 ms, i.e. two seconds.
     */
    companion object {
        /** Time budget for a resolve, in milliseconds. */
        const val TIMEOUT_MS: Long = 2_000
    }

    /** No-op resolver — used when nothing supplies a live resolver. */
    object None : DomainResolver {
        /**
         * An empty map means no domain resolved, so callers must treat a missing key as
         * unresolved.
         */
        override suspend fun resolve(domains: Set<String>): Map<String, List<String>> = emptyMap()
    }
}
