package app.alrinor.vpn.split

/**
 * Source of the central default-exclusion list. The production implementation
 * is [SplitDefaultsRepository].
 */
interface SplitDefaultsGateway {
    /**
     * An empty set makes the applier leave its marker unset and retry on a later call.
     */
    suspend fun defaultExclusions(): Set<String>

    /** A gateway that reports no defaults, for platforms or contexts without one. */
    object None : SplitDefaultsGateway {
        override suspend fun defaultExclusions(): Set<String> = emptySet()
    }
}
