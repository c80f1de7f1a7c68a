package app.alrinor.vpn.split

/** Why a domain rule was rejected. */
enum class DomainRuleError { EMPTY, IP_ADDRESS, NOT_A_HOSTNAME, TOO_LONG }
