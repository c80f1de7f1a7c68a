package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.desktop.DesktopPlatform
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.LocalNetworkRoutes

/**
 * One trap, every desktop OS.
 *
 * ## `0.0.0.0/1 + 128.0.0.0/1`, never a `/0`
 *
 * The arm is two networks. Their union is all of IPv4, and anything more
 * specific that the node asks for still wins on mask length, so the split
 * tunnel keeps working. With no node route, every destination simply has no
 * way out.
 *
 * ## Arming proves, it does not assume
 *
 * Whatever is already ours is swept before every add, on every system.
 *
 * A failed arm is reported, never thrown: it is a log line, and a broken
 * network in between is worse.
 */
object KillSwitchRoutes : KillSwitch {

    /** The two `/1` halves that together cover all of IPv4. */
    val PREFIXES: List<LocalNetworkRoutes.Cidr> =
        listOf(LocalNetworkRoutes.Cidr("0.0.0.0", 1), LocalNetworkRoutes.Cidr("128.0.0.0", 1))

    private const val TAG = "KillSwitch"

    /**
     * On-link next hops tried in turn when the trap is installed on the
     * Windows loopback interface.
     */
    private val ON_LINK_NEXT_HOPS = listOf("0.0.0.0", "127.0.0.1")

    override fun arm(nodeAddress: String?): Boolean {
        val armed = when (DesktopPlatform.current) {
            DesktopPlatform.Os.WINDOWS -> armWindows(nodeAddress)
            DesktopPlatform.Os.MACOS -> armMacOs(nodeAddress)
            DesktopPlatform.Os.LINUX -> armLinux(nodeAddress)
        }
        // A failed arm is logged and returned as false, so the caller decides what to do next.
        if (!armed) {
            AppLog.w(
                TAG,
                "kill switch NOT armed — traffic will go out in the clear if the tunnel drops",
            )
        }
        return armed
    }

    /**
     * Any exception during disarm is caught here; the caller always gets a DisarmResult.
     */
    override fun disarm(): DisarmResult =
        runCatching {
            val result = when (DesktopPlatform.current) {
                DesktopPlatform.Os.WINDOWS -> disarmWindows()
                // macOS reports leftInPlace = 0 without reading the table back afterwards.
                DesktopPlatform.Os.MACOS -> DisarmResult(
                    MacOsNetwork.removeKillSwitchRoutes(PREFIXES),
                    leftInPlace = 0,
                )
                DesktopPlatform.Os.LINUX -> {
                    // The API-path route goes regardless of whether the kill
                    // switch itself is in place.
                    LinuxNetwork.removeApiPath()
                    // The removal count and the read-back are separate: leftInPlace comes from the
                    // table, not from what the removal claims.
                    val removed = LinuxNetwork.removeKillSwitchRoutes(PREFIXES)
                    val armed = LinuxNetwork.killSwitchArmed(PREFIXES)
                    // Only a definite false gives leftInPlace = 0; an unknown (null) answer counts both
                    // halves as still standing.
                    DisarmResult(removed, leftInPlace = if (armed == false) 0 else PREFIXES.size)
                }
            }
            // Logged only when rows were removed; a disarm with nothing to remove stays quiet.
            if (result.removed > 0) {
                AppLog.i(TAG, "kill switch disarmed (${result.removed} routes)")
            }
            result
        }.getOrElse { e ->
            AppLog.w(
                TAG,
                "kill switch disarm failed: ${e.javaClass.simpleName}: ${e.message}",
            )
            // Unknown is counted as still standing, not as removed.
            DisarmResult(removed = 0, leftInPlace = PREFIXES.size)
        }

    override fun isArmed(): Boolean? {
        // Windows and Linux can tell; macOS answers "unknown" instead of
        // guessing.
        return when (DesktopPlatform.current) {
            DesktopPlatform.Os.WINDOWS -> {
                runCatching {
                    val loopbackIfIndex = WindowsIpForward.loopbackInterfaceIndex()
                        ?: return@runCatching null
                    // True as soon as either half is found on the loopback, so a half-installed
                    // trap reads as armed.
                    WindowsIpForward.rowsByPrefix(PREFIXES)
                        .any { isOurTrap(it, loopbackIfIndex) }
                }.getOrElse { e ->
                    // A failed read is reported as "unknown", never as "not
                    // armed".
                    AppLog.w(
                        TAG,
                        "kill switch: the route table could not be read: " +
                            "${e.javaClass.simpleName}: ${e.message}",
                    )
                    null
                }
            }
            // macOS always reports unknown here, even straight after a successful arm.
            DesktopPlatform.Os.MACOS -> null
            DesktopPlatform.Os.LINUX -> LinuxNetwork.killSwitchArmed(PREFIXES)
        }
    }

    private fun armWindows(nodeAddress: String?): Boolean {
        val loopbackIfIndex = WindowsIpForward.loopbackInterfaceIndex()
        if (loopbackIfIndex == null) {
            // The loopback's index is looked up, never assumed: installing the
            // trap on somebody else's interface is worse than not arming.
            AppLog.w(
                TAG,
                "kill switch: loopback interface not found — " +
                    "refusing to trap traffic on a guessed interface",
            )
            return false
        }

        // The node's host route has to be in place before the trap goes in:
        // a /32 wins over the /1s on mask length.
        ensureNodeIsReachableWindows(nodeAddress)

        // Whatever is already ours goes first, so a leftover pair is replaced
        // rather than refused.
        removeTrapRows(loopbackIfIndex)

        // Next hops are tried in list order; each failed attempt sweeps its partial rows before
        // the next one is tried.
        for (nextHop in ON_LINK_NEXT_HOPS) {
            val result = WindowsIpForward.add(
                prefixes = PREFIXES,
                nextHop = nextHop,
                ifIndex = loopbackIfIndex,
                // A high metric, so the trap ranks after other routes for the
                // same prefix.
                metric = 9999,
                onLink = true,
            )
            // Success needs both prefixes applied in this attempt; one of two falls through to the
            // checks below.
            if (result.applied == PREFIXES.size) {
                AppLog.i(
                    TAG,
                    "kill switch armed: ${result.applied} on-link routes installed on " +
                        "loopback if $loopbackIfIndex (next hop $nextHop)",
                )
                return true
            }
            // Arming means "these two networks point at the trap". If they
            // already do, nobody has to retry with the next hop. Judged by
            // what is in the table, not by the error code.
            if (alreadyArmed(result, loopbackIfIndex) {
                    WindowsIpForward.rowsByPrefix(PREFIXES)
                }
            ) {
                AppLog.i(
                    TAG,
                    "kill switch already armed: ${PREFIXES.size} on-link routes were on " +
                        "loopback if $loopbackIfIndex already " +
                        "(${result.applied} installed now, ${result.alreadyExisted} found " +
                        "in place)",
                )
                return true
            }
            AppLog.w(
                TAG,
                "kill switch: on-link next hop $nextHop refused on if $loopbackIfIndex — " +
                    "${result.applied} of ${PREFIXES.size} routes, first error " +
                    result.firstError,
            )
            // Drop the partial pair, whatever is in it: a half-trap is not a
            // state anybody meant to have.
            removeTrapRows(loopbackIfIndex)
        }
        // Every next hop was refused, and each attempt's partial rows were already removed.
        return false
    }

    /**
     * Makes sure the node has a host route through the physical uplink, so
     * the engine's own traffic is not caught by the trap.
     */
    private fun ensureNodeIsReachableWindows(nodeAddress: String?) {
        // A null or blank node skips pinning, and arming still goes ahead.
        if (nodeAddress.isNullOrBlank()) {
            // Without the engine's answer there is nothing to pin.
            AppLog.w(
                TAG,
                "kill switch: the engine did not name its node — arming without checking " +
                    "that a host route to it exists",
            )
            return
        }
        // Nothing to do when a host route to the node is already in place.
        if (WindowsIpForward.hasHostRoute(nodeAddress)) return

        // The host route is pinned only when no host route to the node already exists.
        val uplink = WindowsNetwork.physicalLink()
        if (uplink == null) {
            AppLog.w(
                TAG,
                "kill switch: no physical uplink to pin a host route for node " +
                    "$nodeAddress — arming anyway",
            )
            return
        }
        // Added before the trap rows, while the uplink is still reachable for this traffic.
        WindowsNetwork.addEndpointBypass(nodeAddress, uplink.hostRoute)
        AppLog.i(
            TAG,
            "kill switch: host route for node $nodeAddress added — the engine's own " +
                "traffic outranks the trap",
        )
    }

    private fun disarmWindows(): DisarmResult {
        val loopbackIfIndex = WindowsIpForward.loopbackInterfaceIndex()
        if (loopbackIfIndex == null) {
            // Without the index nothing can be named as ours, and deleting by
            // address alone could delete a row that is not ours.
            AppLog.w(
                TAG,
                "kill switch: loopback interface not found — nothing can be identified as our trap",
            )
            return DisarmResult.NOTHING_TO_DO
        }
        val result = removeTrapRows(loopbackIfIndex)
        return disarmOutcome(result, loopbackIfIndex) {
            WindowsIpForward.rowsByPrefix(PREFIXES)
        }
    }

    /**
     * The arithmetic of disarm.
     *
     *  * **Enumerated and removed** — the removal completed over rows that
     *    were actually found, so nothing of ours is left.
     *  * **Otherwise** — `leftInPlace` is counted afresh from the table: an empty
     *    removal is not proof of an empty table. Any rows still carrying our
     *    prefixes are reported one by one.
     *
     * Takes the second enumeration as a function so a test can replace it.
     * Takes the loopback interface as a value because which rows are ours is
     * determined by [isOurTrap], not by the prefix alone.
     */
    internal fun disarmOutcome(
        result: WindowsIpForward.RemoveResult,
        loopbackIfIndex: Int,
        rowsCarryingOurPrefixes: () -> List<WindowsIpForward.RouteRow>,
    ): DisarmResult {
        // Enumerated requires a complete pass that also matched something; a complete pass that
        // matched nothing falls through to a fresh read, since zero matches could mean the listing
        // missed the rows.
        val enumerated = result.complete && result.matched > 0
        if (enumerated) {
            return DisarmResult(removed = result.removed, leftInPlace = 0)
        }

        val carrying = rowsCarryingOurPrefixes()
        // Only rows passing isOurTrap count as alive, so a foreign route on one of our prefixes is
        // reported but never counted against disarm.
        val alive = carrying.count { isOurTrap(it, loopbackIfIndex) }
        // Any row still carrying our prefixes gets logged, ours or not, so a leftover foreign
        // route shows up beside the count.
        if (carrying.isNotEmpty()) {
            reportUnremovedTrap(carrying, loopbackIfIndex, result)
        }
        return DisarmResult(removed = result.removed, leftInPlace = alive)
    }

    /**
     * Whether an add that did not apply every prefix still leaves the trap in
     * place: every failure was a row that already existed, and the table now
     * holds exactly our pair on the loopback.
     *
     * Trusted only because of [removeTrapRows], which runs before every add.
     */
    internal fun alreadyArmed(
        result: WindowsIpForward.AddResult,
        loopbackIfIndex: Int,
        rowsCarryingOurPrefixes: () -> List<WindowsIpForward.RouteRow>,
    ): Boolean {
        // Only failures that were all "already exists" can mean the trap is
        // in place.
        if (result.failed == 0) return false
        // Every failure must have been "already exists". One failure of any other kind rules out
        // "already armed".
        if (result.failed != result.alreadyExisted) return false
        // Example: applied 1 and alreadyExisted 1 make 2, so the pair is accounted for; applied 0
        // and alreadyExisted 1 leaves a half missing.
        if (result.applied + result.alreadyExisted != PREFIXES.size) return false

        // The table must hold exactly two of our rows on the loopback; a third matching row also
        // fails this check.
        return rowsCarryingOurPrefixes().count { isOurTrap(it, loopbackIfIndex) } ==
            PREFIXES.size
    }

    private fun reportUnremovedTrap(
        carrying: List<WindowsIpForward.RouteRow>,
        loopbackIfIndex: Int,
        result: WindowsIpForward.RemoveResult,
    ) {
        AppLog.w(
            TAG,
            "kill switch disarm removed ${result.removed} of ${result.matched} matched " +
                "rows while ${carrying.size} route(s) still carry our prefixes " +
                "(loopback if $loopbackIfIndex, first delete error " +
                "${result.firstError}) — every one of them follows",
        )
        carrying.forEach { row ->
            // Say why each one is left alone.
            val verdict = trapMismatch(row, loopbackIfIndex)
                ?: "ours, and the kernel would not delete it"
            AppLog.w(TAG, "  ${WindowsIpForward.describe(row)} — $verdict")
        }
    }

    private fun removeTrapRows(loopbackIfIndex: Int): WindowsIpForward.RemoveResult =
        WindowsIpForward.removeWhere { isOurTrap(it, loopbackIfIndex) }

    /**
     * Strict inverse of what [armWindows] installs: the mask, the on-link next
     * hop, the loopback interface and the program protocol all match — not any
     * one of them.
     */
    internal fun isOurTrap(row: WindowsIpForward.RouteRow, loopbackIfIndex: Int): Boolean =
        trapMismatch(row, loopbackIfIndex) == null

    /**
     * Why this row is *not* ours, or `null` when it is.
     *
     * The verdict and the reason are the same computation on purpose.
     */
    internal fun trapMismatch(row: WindowsIpForward.RouteRow, loopbackIfIndex: Int): String? {
        // The row must carry one of our two halves: same mask, same network.
        val oursByAddress = PREFIXES.any { cidr ->
            val mask = WindowsIpForward.maskNetworkOrder(cidr.prefixLength)
            // The address is masked before comparing, so the network is compared with only its
            // prefix bits kept.
            val network = WindowsIpForward.toNetworkOrder(cidr.address)?.and(mask)
            network != null &&
                row.mask == mask &&
                row.destination == network
        }
        if (!oursByAddress) return "not one of our two /1 halves"

        // A matching prefix on another interface belongs to someone else and is left untouched.
        if (row.ifIndex != loopbackIfIndex) {
            return "somebody else's route: interface ${row.ifIndex}, ours would be " +
                "loopback $loopbackIfIndex"
        }
        if (row.protocol != WindowsIpForward.MIB_IPPROTO_NETMGMT) {
            return "proto ${row.protocol}, ours is 3 " +
                "(installed by a program)"
        }
        // A row that points at a real gateway is routing traffic, not trapping it, so it is not
        // ours.
        if (!WindowsIpForward.isLoopbackScopedNextHop(row.nextHop)) {
            return "next hop ${WindowsIpForward.fromNetworkOrder(row.nextHop)} is a " +
                "real gateway, ours is on-link"
        }
        return null
    }

    /**
     * The two `/1` prefixes on macOS, with a route to the node through the
     * physical uplink installed first.
     */
    private fun armMacOs(nodeAddress: String?): Boolean {
        // The node gets a route through the uplink before the trap goes in,
        // while there is still something that can reach it.
        if (!nodeAddress.isNullOrBlank()) {
            // No uplink or no node means no bypass; arming continues either way.
            MacOsNetwork.physicalLink()?.let { MacOsNetwork.addEndpointBypass(nodeAddress, it) }
        }
        // A previous run may have left the pair standing.
        MacOsNetwork.removeKillSwitchRoutes(PREFIXES)
        // Armed only when both prefixes were added; one of two counts as a failure.
        return MacOsNetwork.addKillSwitchRoutes(PREFIXES) == PREFIXES.size
    }

    /**
     * The same two prefixes on Linux, with the node's route and the API path
     * pinned to the physical uplink first.
     */
    private fun armLinux(nodeAddress: String?): Boolean {
        val uplink = LinuxNetwork.physicalLink()
        // With no uplink neither the node route nor the API path is pinned, but the trap is still
        // installed.
        if (!nodeAddress.isNullOrBlank() && uplink != null) {
            // Keeps the node reachable through the uplink once the trap is in.
            LinuxNetwork.addEndpointBypass(nodeAddress, uplink)
        }
        // Keeps the API path reachable through the uplink while the trap is
        // in place.
        uplink?.let { LinuxNetwork.addApiPath(it) }
        // Sweeping first lets a pair left standing by an earlier run be replaced instead of
        // counted as a failed add.
        LinuxNetwork.removeKillSwitchRoutes(PREFIXES)
        return LinuxNetwork.addKillSwitchRoutes(PREFIXES) == PREFIXES.size
    }
}
