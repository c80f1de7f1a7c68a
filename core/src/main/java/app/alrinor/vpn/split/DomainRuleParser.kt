package app.alrinor.vpn.split

/**
 * Pure parsing + validation of a domain-bypass entry.
 *
 * Normalises what the user typed (lowercase, strip scheme / path / `:port` / a leading
 * `*.`) and accepts only bare hostnames. IP literals are rejected.
 */
object DomainRuleParser {
    private const val MAX_HOSTNAME = 253
    private const val MAX_LABEL = 63

    /** Letters, digits and interior hyphens, no leading/trailing hyphen. */
    private val LABEL = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?$")

    private val IPV4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    fun parse(raw: String): DomainRuleResult {
        // The input may be a bare name ("instagram.com"), a URL
        // ("https://www.instagram.com/p/abc"), or carry a port ("instagram.com:443").
        // Reduce any of those to the hostname and validate that.

        var host = raw.trim().lowercase()
        // Input made only of whitespace is also EMPTY, because trim runs first.
        if (host.isEmpty()) return DomainRuleResult.Invalid(DomainRuleError.EMPTY)

        // The fallback argument keeps input without a scheme unchanged.
        host = host.substringAfter("://", host) // drop scheme
        host = host.substringAfterLast('@', host) // drop userinfo
        host = host.takeWhile { it != '/' && it != '?' && it != '#' } // drop path/query

        // IPv6 literals are bracketed or contain more than one colon.
        if (host.startsWith("[") || host.count { it == ':' } > 1) {
            return DomainRuleResult.Invalid(DomainRuleError.IP_ADDRESS)
        }
        // Runs after the IPv6 check, so at most one colon remains.
        host = host.substringBefore(':') // drop :port

        // Example: "*.example.com." becomes "example.com"; only one leading "*." is removed.
        host = host.removePrefix("*.").trimStart('.').trimEnd('.')
        if (host.isEmpty()) return DomainRuleResult.Invalid(DomainRuleError.EMPTY)
        if (host.length > MAX_HOSTNAME) return DomainRuleResult.Invalid(DomainRuleError.TOO_LONG)

        if (IPV4.matches(host)) return DomainRuleResult.Invalid(DomainRuleError.IP_ADDRESS)

        val labels = host.split('.')
        // Single-label names such as "localhost" are rejected.
        if (labels.size < 2) return DomainRuleResult.Invalid(DomainRuleError.NOT_A_HOSTNAME)
        // Consecutive dots, as in "a..com", leave an empty label.
        if (labels.any { it.isEmpty() || it.length > MAX_LABEL || !LABEL.matches(it) }) {
            return DomainRuleResult.Invalid(DomainRuleError.NOT_A_HOSTNAME)
        }

        return DomainRuleResult.Ok(host)
    }

    /** All accepted hosts from [raw], deduplicated, input order preserved. Invalid entries
     *  are dropped silently. */
    fun parseAll(raw: Iterable<String>): Set<String> =
        raw.mapNotNullTo(LinkedHashSet()) { (parse(it) as? DomainRuleResult.Ok)?.domain }
}
