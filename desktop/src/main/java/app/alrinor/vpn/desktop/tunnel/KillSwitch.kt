package app.alrinor.vpn.desktop.tunnel

/**
 * The tunnel's outbound firewall contract: while armed, egress that isn't tunnel traffic
 * fails closed.
 */
interface KillSwitch {
    /**
     * Arms the fail-closed rules, taking the optional [nodeAddress] into account. Returns true
     * when the rules are in place.
     */
    fun arm(nodeAddress: String?): Boolean

    /** Removes the rules and reports the outcome. */
    fun disarm(): DisarmResult

    /** Whether the rules are in place, or null when that can't be determined. */
    fun isArmed(): Boolean?
}
