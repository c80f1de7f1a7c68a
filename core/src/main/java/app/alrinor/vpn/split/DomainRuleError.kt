package app.alrinor.vpn.split

/** Why a candidate domain cannot be added. */
enum class DomainRuleError {
    /** Blank input. */
    EMPTY,

    /** A bare IP literal - domain routing does not apply. */
    IP_ADDRESS,

    /** Structurally not a domain. */
    NOT_A_HOSTNAME,

    /** Longer than allowed for a single entry. */
    TOO_LONG,

    /** The bypass list already holds [DomainRules.MAX_DOMAINS] entries. */
    LIMIT_REACHED,
}
