package app.alrinor.vpn.split

/**
 * The user's domain-based bypass rules.
 */
data class DomainRules(
    val bypass: Set<String>,
) {
    /** True when there are domains to route with; false means domain routing is off. */
    val isActive: Boolean get() = bypass.isNotEmpty()

    companion object {
        // An empty bypass set, so isActive is false and domain routing stays off.
        val OFF = DomainRules(emptySet())

        /** Hard cap on stored domains. */
        const val MAX_DOMAINS = 64
    }
}
