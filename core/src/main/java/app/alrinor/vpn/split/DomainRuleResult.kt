/*
 * Outcome of parsing one domain entry: either the normalised host or a rejection reason.
 */
package app.alrinor.vpn.split

sealed interface DomainRuleResult {
    data class Ok(val domain: String) : DomainRuleResult
    data class Invalid(val reason: DomainRuleError) : DomainRuleResult
}
