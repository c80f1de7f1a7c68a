package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.LocalNetworkRoutes.Cidr
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference

/**
 * Manual IPv4 routes and interface lookups through the routing API exported by `iphlpapi`
 * (`CreateIpForwardEntry`, `DeleteIpForwardEntry`, `GetIpForwardTable`, `GetBestInterface`,
 * `GetIfTable`, `ConvertInterfaceIndexToLuid`/`…LuidToAlias`, `GetIpInterfaceEntry`).
 * Every call reports its exact per-route status.
 */
internal object WindowsIpForward {

    const val METRIC_OVER_INTERFACE = 1

    const val FALLBACK_METRIC = 9999

    /** ERROR_BAD_ARGUMENTS (winerror.h). */
    const val ERROR_BAD_ARGUMENTS = 160
    const val ERROR_INVALID_PARAMETER = 87

    /** Counted in [AddResult.alreadyExisted] by [add]. */
    const val ERROR_OBJECT_ALREADY_EXISTS = 5010

    const val LOOPBACK_ADDRESS = "127.0.0.1"

    /** Next hop of an on-link route. */
    const val ON_LINK_NEXT_HOP = "0.0.0.0"

    /** `dwForwardProto` of the static routes created by [add] (MIB_IPPROTO_NETMGMT). */
    const val MIB_IPPROTO_NETMGMT = 3

    private const val TAG = "WinIpForward"

    // ── MIB_IPFORWARDROW byte offsets ──
    //
    // struct MIB_IPFORWARDROW {                       off   size
    //     DWORD dwForwardDest;    // in_addr NBO       0     4
    //     DWORD dwForwardMask;    // in_addr NBO       4     4
    //     DWORD dwForwardPolicy;  // obsolete          8     4
    //     DWORD dwForwardNextHop; // in_addr NBO       12    4
    //     DWORD dwForwardIfIndex;                      16    4
    //     DWORD dwForwardType;    // MIB_IPROUTE_TYPE  20    4
    //     DWORD dwForwardProto;   // MIB_IPPROTO       24    4
    //     DWORD dwForwardAge;                          28    4
    //     DWORD dwForwardNextHopAS;                    32    4
    //     DWORD dwForwardMetric1;                      36    4
    //     DWORD dwForwardMetric2..5;                   40..56
    // }
    private const val ROW_SIZE = 56
    /**
     * These offsets are bytes into one 56-byte row, which is 14 DWORDs.
     */
    private const val OFF_DEST = 0L
    private const val OFF_MASK = 4L
    private const val OFF_NEXT_HOP = 12L
    private const val OFF_IF_INDEX = 16L
    private const val OFF_TYPE = 20L
    private const val OFF_PROTO = 24L
    private const val OFF_METRIC1 = 36L

    // MIB_IPFORWARDTABLE: DWORD dwNumEntries (offset 0) + MIB_IPFORWARDROW table[]
    private const val TABLE_ROWS_OFFSET = 4

    /** MIB_IPROUTE_TYPE_DIRECT. */
    private const val MIB_IPROUTE_TYPE_DIRECT = 3

    /** MIB_IPROUTE_TYPE_INDIRECT. */
    private const val MIB_IPROUTE_TYPE_INDIRECT = 4

    // ── MIB_IFROW (`GetIfTable`) ──
    //
    // struct MIB_IFROW {                              off   size
    //     WCHAR  wszName[MAX_INTERFACE_NAME_LEN];  // 0     512
    //     DWORD  dwIndex;                              512
    //     DWORD  dwType;          // IF_TYPE_*         516
    //     DWORD  dwMtu;                                520
    //     DWORD  dwSpeed;                              524
    //     DWORD  dwPhysAddrLen;   //                   528
    //     BYTE   bPhysAddr[8];    // MAXLEN_PHYSADDR   532
    //     DWORD  dwAdminStatus;   // IF_ADMIN_STATUS_* 540
    //     DWORD  dwOperStatus;    // IF_OPER_STATUS_*  544
    //     DWORD  dwLastChange;     // sysUpTime        548
    //     DWORD  dwInOctets.. dwOutErrors              552..592
    //     DWORD  dwOutQLen;                            596
    //     DWORD  dwDescrLen;                           600
    //     BYTE   bDescr[MAXLEN_IFDESCR];               604
    // }
    private const val IF_ROW_SIZE = 860
    private const val IF_TABLE_ROWS_OFFSET = 4 // DWORD dwNumEntries
    private const val OFF_IF_ROW_INDEX = 512L
    private const val OFF_IF_TYPE = 516L
    private const val OFF_IF_OPER_STATUS = 544L
    private const val OFF_IF_DESCR_LEN = 600L
    private const val OFF_IF_DESCR = 604L
    /**
     * 604 + 256 = 860, which equals IF_ROW_SIZE, so bDescr is the last field of a row.
     */
    private const val MAXLEN_IFDESCR = 256

    /** IF_TYPE_SOFTWARE_LOOPBACK. */
    private const val IF_TYPE_SOFTWARE_LOOPBACK = 24
    private const val IF_OPER_STATUS_OPERATIONAL = 5
    private const val IF_OPER_STATUS_CONNECTED = 4

    /** Buffer length in characters for `ConvertInterfaceLuidToAlias`. */
    private const val IF_ALIAS_CHARS = 257

    /**
     * IANA `ifType` values treated as tunnels by [tunnelInterfaces]: PPP (23),
     * PROP_VIRTUAL (53), TUNNEL (131).
     */
    private val TUNNEL_IF_TYPES = setOf(23, 53, 131)

    /** Adapter descriptions (`MIB_IFROW.bDescr`) that mark a tunnel adapter regardless of its `ifType`. */
    private val TUNNEL_DESCRIPTION =
        """\bTAP\b|\bVPN\b|\bWARP\b|WireGuard|Wintun|sing-tun|OpenVPN|Tailscale|AnyConnect|PANGP|Pritunl|ZeroTier""".toRegex(
            RegexOption.IGNORE_CASE,
        )

    // ── MIB_IPINTERFACE_ROW (`GetIpInterfaceEntry`) ──
    //
    // Only Family (offset 0) and InterfaceLuid (offset 8) are set before the call; the buffer
    // is larger than the struct.
    private const val IP_INTERFACE_ROW_BYTES = 512L
    /**
     * Family is a 2-byte field. The 8-byte LUID is aligned to offset 8 after it.
     */
    private const val OFF_IPIF_LUID = 8L
    private const val AF_INET: Short = 2

    // ── winerror.h ──
    private const val ERROR_NOT_FOUND = 1168
    private const val NO_ERROR = 0

    /** ERROR_INSUFFICIENT_BUFFER — the normal response of size probing in `GetIp*Table`. */
    private const val ERROR_INSUFFICIENT_BUFFER = 122

    /** ERROR_NOT_SUPPORTED (winerror.h), reported when `iphlpapi` could not be loaded. */
    private const val ERROR_NOT_SUPPORTED = 50

    /** Reads of a table that may grow between the size probe and the read. */
    private const val TABLE_READ_ATTEMPTS = 4

    // ── iphlpapi functions used here ──
    private interface IpHlpApi : Library {
        fun CreateIpForwardEntry(row: Pointer): Int
        fun DeleteIpForwardEntry(row: Pointer): Int
        fun GetIpForwardTable(table: Pointer?, size: IntByReference, sorted: Int): Int
        fun GetBestInterface(destAddr: Int, bestIfIndex: IntByReference): Int
        fun GetIfTable(table: Pointer?, size: IntByReference, sorted: Int): Int
        fun ConvertInterfaceIndexToLuid(index: Int, luid: LongByReference): Int
        fun ConvertInterfaceLuidToAlias(luid: LongByReference, alias: CharArray, length: Long): Int
        fun InitializeIpInterfaceEntry(row: Pointer)
        fun GetIpInterfaceEntry(row: Pointer): Int
    }

    /** Loads the system library only on first use; `null` if it cannot be loaded. */
    private val api: IpHlpApi? by lazy {
        // Since the delegate is lazy, a failed load is attempted only once. The result stays null
        // and every operation reports unavailability.
        runCatching { Native.load("iphlpapi", IpHlpApi::class.java) }
            .onFailure {
                AppLog.w(TAG, "iphlpapi unavailable: ${it.javaClass.simpleName}: ${it.message}")
            }
            .getOrNull()
    }

    fun isAvailable(): Boolean = api != null

    /** Counters of one [add] call. */
    data class AddResult(
        val applied: Int,
        val failed: Int,
        /** First failure code; 0 if nothing failed. */
        val firstError: Int,
        /** The count of [ERROR_OBJECT_ALREADY_EXISTS] among failed adds. */
        val alreadyExisted: Int = 0,
    )

    /**
     * Creates one route per prefix through [nextHop] on [ifIndex] with [metric]. With [onLink]
     * the rows are `MIB_IPROUTE_TYPE_DIRECT`, otherwise `MIB_IPROUTE_TYPE_INDIRECT`.
     * Prefixes whose address is not IPv4 are skipped.
     */
    fun add(
        prefixes: List<Cidr>,
        nextHop: String,
        ifIndex: Int,
        metric: Int,
        onLink: Boolean = false,
    ): AddResult {
        // Without the library every prefix counts as failed.
        val lib = api ?: return AddResult(0, prefixes.size, ERROR_NOT_SUPPORTED)
        /**
         * A next hop that is not IPv4 fails every prefix with ERROR_INVALID_PARAMETER, and no
         * route is created.
         */
        val nextHopNbo = toNetworkOrder(nextHop)
        if (nextHopNbo == null) {
            return AddResult(0, prefixes.size, ERROR_INVALID_PARAMETER)
        }
        var applied = 0
        var failed = 0
        var alreadyExisted = 0
        var firstError = 0
        /**
         * One row buffer serves every prefix. Only dest and mask change inside the loop, and the
         * other fields are written once below.
         */
        Memory(ROW_SIZE.toLong()).use { row ->
            // Whole struct: protocol fields (policy..metric5) are zeroed.
            row.clear(ROW_SIZE.toLong())
            row.setInt(OFF_NEXT_HOP, nextHopNbo)
            row.setInt(OFF_IF_INDEX, ifIndex)
            row.setInt(
                OFF_TYPE,
                if (onLink) MIB_IPROUTE_TYPE_DIRECT
                else MIB_IPROUTE_TYPE_INDIRECT,
            )
            row.setInt(OFF_PROTO, MIB_IPPROTO_NETMGMT)
            row.setInt(OFF_METRIC1, metric)
            for (cidr in prefixes) {
                // Prefixes that are not IPv4 count neither as applied nor as failed, so applied +
                // failed can be less than prefixes.size.
                val destNbo = toNetworkOrder(cidr.address) ?: continue
                row.setInt(OFF_DEST, destNbo and maskNetworkOrder(cidr.prefixLength))
                row.setInt(OFF_MASK, maskNetworkOrder(cidr.prefixLength))
                when (val code = lib.CreateIpForwardEntry(row)) {
                    NO_ERROR -> applied++
                    else -> {
                        failed++
                        if (code == ERROR_OBJECT_ALREADY_EXISTS) alreadyExisted++
                        if (firstError == 0) firstError = code
                    }
                }
            }
        }
        return AddResult(applied, failed, firstError, alreadyExisted)
    }

    /** Counters of one [removeWhere] call. */
    data class RemoveResult(
        /** Rows the predicate selected. */
        val matched: Int,
        /** Rows deleted. */
        val removed: Int,
        /** First deletion code; 0 if nothing failed. */
        val firstError: Int,
    ) {
        /** True when every selected row was deleted. */
        val complete: Boolean get() = removed == matched
    }

    /**
     * Deletes the NETMGMT rows with a non-zero next hop whose destination and mask match one of
     * [prefixes]; returns the number deleted.
     */
    fun removeByPrefix(prefixes: Collection<Cidr>): Int {
        // An empty collection returns before the library is loaded or the table is read.
        if (prefixes.isEmpty()) return 0
        val lib = api ?: return 0
        // The set is sized at twice the prefix count, so it need not rehash while it fills.
        val wanted = HashSet<Long>(prefixes.size * 2)
        for (cidr in prefixes) {
            val destNbo = toNetworkOrder(cidr.address) ?: continue
            val mask = maskNetworkOrder(cidr.prefixLength)
            wanted += key(destNbo and mask, mask)
        }
        var removed = 0
        readTable(lib) { table, count ->
            for (i in 0 until count) {
                // For example, row 3 starts at 4 + 3·56 = 172.
                val row = (TABLE_ROWS_OFFSET + i * ROW_SIZE).toLong()
                val dest = table.getInt(row + OFF_DEST) // matches the added dest&mask
                val mask = table.getInt(row + OFF_MASK)
                if (key(dest, mask) !in wanted) continue
                if (table.getInt(row + OFF_PROTO) != MIB_IPPROTO_NETMGMT) continue
                if (table.getInt(row + OFF_NEXT_HOP) == 0) continue
                // share() points into the table snapshot. Deleting a route does not change this
                // buffer, so the offsets of later rows stay valid.
                val ptr = table.share(row)
                // Failed deletions are not counted and do not stop the scan.
                if (lib.DeleteIpForwardEntry(ptr) == NO_ERROR) removed++
            }
        }
        return removed
    }

    /**
     * Deletes the NETMGMT host route to [address] via [nextHop] on [ifIndex]; true if such a
     * row was deleted.
     */
    fun removeEndpointBypass(address: String, ifIndex: Int, nextHop: String): Boolean {
        val lib = api ?: return false
        val destNbo = toNetworkOrder(address) ?: return false
        val nextHopNbo = toNetworkOrder(nextHop) ?: return false
        val mask = maskNetworkOrder(32)
        var removed = false
        readTable(lib) { table, count ->
            for (i in 0 until count) {
                val row = (TABLE_ROWS_OFFSET + i * ROW_SIZE).toLong()
                val dest = table.getInt(row + OFF_DEST)
                val m = table.getInt(row + OFF_MASK)
                if (dest != destNbo || m != mask) continue
                if (table.getInt(row + OFF_PROTO) != MIB_IPPROTO_NETMGMT) continue
                if (table.getInt(row + OFF_IF_INDEX) != ifIndex) continue
                if (table.getInt(row + OFF_NEXT_HOP) != nextHopNbo) continue
                val ptr = table.share(row)
                // The scan continues after a match, so every matching row is deleted (for example,
                // duplicates that differ only in metric). The result is true if at least one
                // deletion succeeded.
                if (lib.DeleteIpForwardEntry(ptr) == NO_ERROR) removed = true
            }
        }
        return removed
    }

    /** Deletes every routing-table row that [select] accepts. */
    fun removeWhere(select: (RouteRow) -> Boolean): RemoveResult {
        val lib = api ?: return RemoveResult(0, 0, ERROR_NOT_SUPPORTED)
        var matched = 0
        var removed = 0
        var firstError = 0
        readTable(lib) { table, count ->
            for (i in 0 until count) {
                val row = (TABLE_ROWS_OFFSET + i * ROW_SIZE).toLong()
                // The predicate sees a copy of the row's fields, not the native buffer.
                if (!select(rowAt(table, row))) continue
                matched++
                when (val code = deleteRow(lib, table, row)) {
                    NO_ERROR -> removed++
                    else -> if (firstError == 0) firstError = code
                }
            }
        }
        return RemoveResult(matched, removed, firstError)
    }

    /**
     * Deletes the row at [offset]; if that fails and the row has a next hop, retries with a copy
     * whose next hop is zeroed. Returns the first code unless the retry succeeds.
     */
    private fun deleteRow(lib: IpHlpApi, table: Pointer, offset: Long): Int {
        // The row is passed exactly as it was read from the table, so every field matches the
        // stored route.
        val code = lib.DeleteIpForwardEntry(table.share(offset))
        if (code == NO_ERROR) return NO_ERROR
        if (table.getInt(offset + OFF_NEXT_HOP) == 0) return code
        // The retry works on a copy, so the table buffer that the caller keeps iterating over is
        // left unchanged.
        val row = table.getByteArray(offset, ROW_SIZE)
        val retryCode = Memory(ROW_SIZE.toLong()).use { m ->
            m.write(0, row, 0, row.size)
            m.setInt(OFF_NEXT_HOP, 0)
            lib.DeleteIpForwardEntry(m)
        }
        // If the retry also fails, the code of the first attempt is reported, not the retry's
        // code.
        if (retryCode == NO_ERROR) return NO_ERROR
        return code
    }

    /** All rows whose destination and mask match one of [prefixes]. */
    fun rowsByPrefix(prefixes: Collection<Cidr>): List<RouteRow> {
        val lib = api ?: return emptyList()
        val wanted = HashSet<Long>(prefixes.size * 2)
        for (cidr in prefixes) {
            val destNbo = toNetworkOrder(cidr.address) ?: continue
            val mask = maskNetworkOrder(cidr.prefixLength)
            wanted += key(destNbo and mask, mask)
        }
        // When no prefix is IPv4, nothing can match, so the table is not read.
        if (wanted.isEmpty()) return emptyList()
        val rows = ArrayList<RouteRow>()
        readTable(lib) { table, count ->
            for (i in 0 until count) {
                val row = (TABLE_ROWS_OFFSET + i * ROW_SIZE).toLong()
                val dest = table.getInt(row + OFF_DEST)
                val mask = table.getInt(row + OFF_MASK)
                if (key(dest, mask) !in wanted) continue
                rows += rowAt(table, row)
            }
        }
        return rows
    }

    /** Probe "there is a host route for this address" — /32-mask rows of the routing table. */
    fun hasHostRoute(address: String): Boolean {
        val lib = api ?: return false
        val destNbo = toNetworkOrder(address) ?: return false
        val hostMask = maskNetworkOrder(32)
        var found = false
        readTable(lib) { table, count ->
            for (i in 0 until count) {
                val row = (TABLE_ROWS_OFFSET + i * ROW_SIZE).toLong()
                if (table.getInt(row + OFF_DEST) == destNbo &&
                    table.getInt(row + OFF_MASK) == hostMask
                ) {
                    found = true
                    // readTable is inline, so this leaves only the lambda. readTable still sees
                    // success and returns, and the remaining rows are not scanned.
                    return@readTable
                }
            }
        }
        return found
    }

    /** One row of the routing table in human-readable form. */
    fun describe(row: RouteRow): String =
        "${fromNetworkOrder(row.destination)}/${prefixLengthOf(row.mask)} " +
            "nextHop=${fromNetworkOrder(row.nextHop)} if=${row.ifIndex} " +
            "type=${row.type} proto=${row.protocol} metric=${row.metric}"

    /** One `MIB_IPFORWARDROW`; addresses and masks in network byte order. */
    data class RouteRow(
        val destination: Int,
        val mask: Int,
        val protocol: Int,
        val ifIndex: Int,
        val nextHop: Int,
        val type: Int = 0,
        val metric: Int = 0,
    )

    /**
     * True for a zero next hop or one in `127.0.0.0/8` (the first octet is the lowest byte in
     * network order).
     */
    fun isLoopbackScopedNextHop(nextHop: Int): Boolean =
        nextHop == 0 || (nextHop and 0xff) == 127

    /**
     * Index of the loopback interface: the [IF_TYPE_SOFTWARE_LOOPBACK] row of the interface
     * table, else the best interface to [LOOPBACK_ADDRESS]; `null` if neither is found.
     */
    fun loopbackInterfaceIndex(): Int? =
        loopbackByInterfaceType() ?: loopbackByBestInterface()

    /**
     * `GetBestInterface` for [address]. `null` when the library is unavailable, the address is
     * not IPv4 or the call fails.
     */
    fun bestInterface(address: String): Int? {
        val lib = api ?: return null
        val destNbo = toNetworkOrder(address) ?: return null
        val ifIndex = IntByReference(0)
        return if (lib.GetBestInterface(destNbo, ifIndex) == NO_ERROR) ifIndex.value else null
    }

    /** Indices of the interfaces that [isTunnelInterface] classifies as tunnels. */
    fun tunnelInterfaces(): Set<Int> {
        val lib = api ?: return emptySet()
        val indices = HashSet<Int>()
        readIfTable(lib) { table, count ->
            for (i in 0 until count) {
                // For example, row 1 starts at 4 + 860 = 864.
                val row = (IF_TABLE_ROWS_OFFSET + i * IF_ROW_SIZE).toLong()
                // The length comes from the row itself and is clamped to the 256-byte bDescr
                // field, so the read never leaves the row.
                val descrLen = table.getInt(row + OFF_IF_DESCR_LEN).coerceIn(0, MAXLEN_IFDESCR)
                // ISO-8859-1 maps every byte to one char, so any byte sequence decodes without
                // error.
                val descr = table.getByteArray(row + OFF_IF_DESCR, descrLen).toString(Charsets.ISO_8859_1)
                if (isTunnelInterface(
                        ifType = table.getInt(row + OFF_IF_TYPE),
                        description = descr,
                    )
                ) {
                    indices += table.getInt(row + OFF_IF_ROW_INDEX) // MIB_IFROW.dwIndex
                }
            }
        }
        return indices
    }

    /** A tunnel by interface type ([TUNNEL_IF_TYPES]) or by adapter description ([TUNNEL_DESCRIPTION]). */
    internal fun isTunnelInterface(ifType: Int, description: String): Boolean =
        ifType in TUNNEL_IF_TYPES || TUNNEL_DESCRIPTION.containsMatchIn(description)

    /**
     * Adapters whose alias satisfies [aliasMatches], with index, operational status and GUID.
     * `null` when the library is unavailable, the table could not be read or the lookup failed.
     */
    internal fun adaptersByAlias(aliasMatches: (String) -> Boolean): List<WindowsNetwork.AdapterCandidate>? {
        val lib = api ?: return null
        return runCatching {
            var rows: List<WindowsNetwork.AdapterCandidate>? = null
            // rows stays null when readIfTable never calls the body (empty size, error or no
            // settling), so the function returns null rather than an empty list.
            readIfTable(lib) { table, count ->
                val found = ArrayList<WindowsNetwork.AdapterCandidate>()
                val luid = LongByReference()
                // The LUID and alias buffers are reused across rows.
                val alias = CharArray(IF_ALIAS_CHARS)
                for (i in 0 until count) {
                    val row = (IF_TABLE_ROWS_OFFSET + i * IF_ROW_SIZE).toLong()
                    val index = table.getInt(row + OFF_IF_ROW_INDEX)
                    if (lib.ConvertInterfaceIndexToLuid(index, luid) != NO_ERROR) continue
                    // The alias buffer is cleared before each call so that a shorter alias does
                    // not keep the tail of the previous one.
                    alias.fill('\u0000')
                    if (lib.ConvertInterfaceLuidToAlias(luid, alias, alias.size.toLong()) != NO_ERROR) continue
                    // Without a terminator the whole buffer is taken as the name.
                    val end = alias.indexOf('\u0000').let { if (it < 0) alias.size else it }
                    val name = String(alias, 0, end)
                    if (aliasMatches(name)) {
                        // wszName is `\DEVICE\TCPIP_{GUID}`.
                        found += WindowsNetwork.AdapterCandidate(
                            name,
                            index,
                            operStatusLabel(table.getInt(row + OFF_IF_OPER_STATUS)),
                            guidOfIfName(table.getWideString(row)) ?: "",
                        )
                    }
                }
                rows = found
            }
            rows
        }.onFailure {
            AppLog.w(TAG, "adapter lookup through iphlpapi failed: ${it.javaClass.simpleName}")
        }.getOrNull()
    }

    /**
     * Whether the interface [ifIndex] has an IPv4 interface entry; `null` when that cannot be
     * determined.
     */
    fun hasIpv4Interface(ifIndex: Int): Boolean? {
        val lib = api ?: return null
        return runCatching {
            val luid = LongByReference()
            // An index with no LUID is reported as false, not as undetermined.
            if (lib.ConvertInterfaceIndexToLuid(ifIndex, luid) != NO_ERROR) {
                false
            } else {
                Memory(IP_INTERFACE_ROW_BYTES).use { row ->
                    row.clear()
                    lib.InitializeIpInterfaceEntry(row)
                    // Family and LUID are written after InitializeIpInterfaceEntry so that its
                    // defaults do not replace them.
                    row.setShort(0, AF_INET)
                    row.setLong(OFF_IPIF_LUID, luid.value)
                    // Only NO_ERROR and ERROR_NOT_FOUND give a definite answer. Any other code
                    // becomes null.
                    when (lib.GetIpInterfaceEntry(row)) {
                        NO_ERROR -> true
                        ERROR_NOT_FOUND -> false
                        else -> null
                    }
                }
            }
        }.getOrNull()
    }

    /** GUID of the adapter from its `\DEVICE\TCPIP_{GUID}` interface name. */
    internal fun guidOfIfName(name: String): String? =
        WindowsWintun.normalizeGuid(name.substringAfter("TCPIP_", ""))

    /** "Up" for operational or connected interfaces, otherwise "Down(<status>)". */
    private fun operStatusLabel(status: Int): String = when (status) {
        IF_OPER_STATUS_OPERATIONAL, IF_OPER_STATUS_CONNECTED -> "Up"
        else -> "Down($status)"
    }

    /** Index of an interface with IfType=24, preferring an operational one. */
    private fun loopbackByInterfaceType(): Int? {
        val lib = api ?: return null
        var best: Int? = null
        readIfTable(lib) { table, count ->
            for (i in 0 until count) {
                val row = (IF_TABLE_ROWS_OFFSET + i * IF_ROW_SIZE).toLong()
                if (table.getInt(row + OFF_IF_TYPE) != IF_TYPE_SOFTWARE_LOOPBACK) continue
                val idx = table.getInt(row + OFF_IF_ROW_INDEX)
                // The first loopback row is taken. A later row replaces it only if it is
                // operational, so the last operational row wins, or the first row when none is
                // operational.
                if (best == null || table.getInt(row + OFF_IF_OPER_STATUS) ==
                    IF_OPER_STATUS_OPERATIONAL
                ) {
                    best = idx
                }
            }
        }
        return best
    }

    /** Fallback when the interface table has no IfType=24 row: the best interface to `127.0.0.1`. */
    private fun loopbackByBestInterface(): Int? {
        val lib = api ?: return null
        val destNbo = toNetworkOrder(LOOPBACK_ADDRESS) ?: return null
        val ifIndex = IntByReference(0)
        val code = lib.GetBestInterface(destNbo, ifIndex)
        if (code != NO_ERROR) {
            AppLog.w(
                TAG,
                "loopback interface not found: no IF_TYPE_SOFTWARE_LOOPBACK row, " +
                    "GetBestInterface(127.0.0.1) failed with $code",
            )
            return null
        }
        // This is logged even on success, because the interface was not found by type.
        AppLog.w(
            TAG,
            "loopback interface taken from GetBestInterface(127.0.0.1) — no " +
                "IF_TYPE_SOFTWARE_LOOPBACK row in the interface table",
        )
        return ifIndex.value
    }

    /** `GetIpForwardTable` with size probing; [body] gets the filled buffer and the number of rows. */
    private inline fun readTable(
        lib: IpHlpApi,
        body: (table: Pointer, count: Int) -> Unit,
    ) {
        val size = IntByReference(0)
        // First call with size 0: fails with ERROR_INSUFFICIENT_BUFFER and sets the required size.
        var code = lib.GetIpForwardTable(null, size, 0)
        for (attempt in 0 until TABLE_READ_ATTEMPTS) {
            // A zero size means nothing can be read. The body is not called, and callers keep
            // their initial values.
            if (size.value <= 0) return
            // The table can grow between the probe and the call: on ERROR_INSUFFICIENT_BUFFER
            // the next attempt uses the updated size.
            val settled = Memory(size.value.toLong()).use { m ->
                code = lib.GetIpForwardTable(m, size, 0)
                if (code == NO_ERROR) {
                    // Rows follow this count: row i starts at 4 + 56·i, so row 2 starts at byte
                    // 116.
                    val rows = m.getInt(0) // DWORD dwNumEntries
                    body(m, rows)
                    true
                } else false
            }
            if (settled) return
            // Any error other than a too-small buffer ends the reads without calling the body.
            if (code != ERROR_INSUFFICIENT_BUFFER) return
        }
        AppLog.w(TAG, "GetIpForwardTable did not settle (last code $code)")
    }

    /** `GetIfTable` with size probing; the same contract as [readTable]. */
    private inline fun readIfTable(
        lib: IpHlpApi,
        body: (table: Pointer, count: Int) -> Unit,
    ) {
        val size = IntByReference(0)
        var code = lib.GetIfTable(null, size, 0)
        for (attempt in 0 until TABLE_READ_ATTEMPTS) {
            // The same contract as readTable; the body is not called when no table was read.
            if (size.value <= 0) return
            val settled = Memory(size.value.toLong()).use { m ->
                code = lib.GetIfTable(m, size, 0)
                if (code == NO_ERROR) {
                    val rows = m.getInt(0) // DWORD dwNumEntries
                    body(m, rows)
                    true
                } else false
            }
            if (settled) return
            if (code != ERROR_INSUFFICIENT_BUFFER) return
        }
        AppLog.w(TAG, "GetIfTable did not settle (last code $code)")
    }

    // ── key and address representation ──
    //
    // Addresses and masks are DWORDs in network byte order: "a0.a1.a2.a3" is stored as
    // a0 + a1*0x100 + a2*0x10000 + a3*0x1000000.

    /** `(dest, mask)` packed into a Long for set lookups. */
    private fun key(dest: Int, mask: Int): Long =
        (dest.toLong() and 0xffffffffL shl 32) or (mask.toLong() and 0xffffffffL)

    /** "a.b.c.d" → network DWORD, `null` if it is not IPv4. */
    internal fun toNetworkOrder(address: String): Int? {
        val parts = address.split('.')
        if (parts.size != 4) return null
        var value = 0
        for (i in 3 downTo 0) {
            val octet = parts[i].toIntOrNull() ?: return null
            if (octet !in 0..255) return null
            value = (value shl 8) or octet
        }
        return value
    }

    /** The network DWORD → classic "a.b.c.d" (a0 to the lowest byte). */
    internal fun fromNetworkOrder(value: Int): String {
        val a0 = value and 0xff
        val a1 = (value ushr 8) and 0xff
        val a2 = (value ushr 16) and 0xff
        val a3 = (value ushr 24) and 0xff
        return "$a0.$a1.$a2.$a3"
    }

    /**
     * The network mask of the length `prefixLength` as a DWORD as it is stored in the row:
     * built in host order, then byte-reversed.
     */
    internal fun maskNetworkOrder(prefixLength: Int): Int {
        if (prefixLength <= 0) return 0
        val allOnes = 0xffffffff.toInt()
        val hostOrder = if (prefixLength >= 32) allOnes else allOnes shl (32 - prefixLength)
        return Integer.reverseBytes(hostOrder)
    }

    /**
     * Only set bits are counted, so byte order does not matter. For example, 0x00FFFFFF gives 24.
     */
    internal fun prefixLengthOf(mask: Int): Int = Integer.bitCount(mask)

    private fun rowAt(table: Pointer, offset: Long) = RouteRow(
        destination = table.getInt(offset + OFF_DEST),
        mask = table.getInt(offset + OFF_MASK),
        protocol = table.getInt(offset + OFF_PROTO),
        ifIndex = table.getInt(offset + OFF_IF_INDEX),
        nextHop = table.getInt(offset + OFF_NEXT_HOP),
        type = table.getInt(offset + OFF_TYPE),
        metric = table.getInt(offset + OFF_METRIC1),
    )
}
