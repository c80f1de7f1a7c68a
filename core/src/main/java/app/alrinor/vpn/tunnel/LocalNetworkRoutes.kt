/*
 * Picks IPv4 networks to route outside the tunnel, and splits networks around holes by repeated
 * halving. Each address is parsed into a 32-bit value held in a Long. normalized masks it down to
 * its network base, and overlaps compares two networks over the shorter prefix; contains,
 * isPrivate and collapse build on these two. select runs each link and three fixed ranges through
 * the same checks, while capture and keepInTunnel share the halving recursion of captureOne and
 * captureOneWalk. The object holds no mutable state, so calls can come in any order.
 */
package app.alrinor.vpn.tunnel

import kotlin.math.min

/**
 * 从用户本地网络链路中选出需绕过隧道的 IPv4 CIDR 排除项，并提供按保留网段二分细化网络的工具。
 *
 * [select] 会对链路网段做私有性与前缀长度检查，再追加 [HOME_RANGE]、[LINK_LOCAL]、[MULTICAST]；
 * 与保留网段重叠的一律跳过（[SkipReason.OVERLAPS_TUNNEL]），被跳过的都如实记入 [Skipped]。
 * 纯函数、无 Android 依赖，便于 JUnit 直接覆盖。
 */
object LocalNetworkRoutes {
    /**
     * 类型化的 IPv4 CIDR 值：地址文本与前缀长度，[toString] 输出 "x/y"。
     * 几何运算通过 [toIpv4] 得到的 [Long] 按位比较，不对字符串做切片。
     */
    data class Cidr(val address: String, val prefixLength: Int) {
        override fun toString(): String {
            return "$address/$prefixLength"
        }
    }

    data class Selection(
        val excluded: List<Cidr> = emptyList(),
        val skipped: List<Skipped> = emptyList(),
        /**
         * 仅来自 links 且通过全部检查的网段（不含追加的 [HOME_RANGE] / [LINK_LOCAL] / [MULTICAST]）。
         * [excluded] 则包含这些追加网段。
         */
        val linkNetworks: List<Cidr> = emptyList()
    )

    data class Skipped(val cidr: Cidr, val reason: SkipReason)

    enum class SkipReason {
        NOT_PRIVATE,
        TOO_BROAD,
        OVERLAPS_TUNNEL
    }

    fun select(links: List<Cidr>, reserved: List<Cidr>): Selection {
        if (links.isEmpty()) return Selection()
        // Reserved entries that fail to parse are dropped here. The rest are reduced to their
        // network base before any overlap test.
        val reservedNets = reserved.mapNotNull(::normalized)
        val excluded = mutableListOf<Cidr>()
        val linkOnly = mutableListOf<Cidr>()
        val skipped = mutableListOf<Skipped>()

        fun consider(raw: Cidr, requirePrivate: Boolean) {
            // An unparsable candidate returns at once and is recorded neither as excluded nor as
            // skipped.
            val net = normalized(raw) ?: return
            when {
                requirePrivate && !isPrivate(net) -> skipped += Skipped(net, SkipReason.NOT_PRIVATE)
                requirePrivate && net.prefixLength < MIN_PREFIX_LENGTH ->
                    skipped += Skipped(net, SkipReason.TOO_BROAD)
                reservedNets.any { overlaps(it, net) } ->
                    skipped += Skipped(net, SkipReason.OVERLAPS_TUNNEL)
                else -> {
                    excluded += net
                    if (requirePrivate) linkOnly += net
                }
            }
        }

        links.forEach { consider(it, requirePrivate = true) }
        // 家庭局域网：不校验私有性，只要不与保留网段重叠就排除。
        consider(HOME_RANGE, requirePrivate = false)
        // 链路本地 169.254/16。
        consider(LINK_LOCAL, requirePrivate = false)
        // IPv4 组播 224.0.0.0/4。
        consider(MULTICAST, requirePrivate = false)
        // Both lists are collapsed separately, so linkNetworks never contains an entry that was
        // only removed because a fixed range covers it.
        return Selection(collapse(excluded), skipped, collapse(linkOnly))
    }

    /**
     * 返回 [select] 排除结果中的 [HOME_RANGE]（它未被跳过时）。
     */
    fun upstreamRoutes(links: List<Cidr>, reserved: List<Cidr>): List<Cidr> {
        val selection = select(links, reserved)
        // The result is either HOME_RANGE alone or empty. A link broad enough to cover it would
        // have prefix below 16 and is already rejected as TOO_BROAD.
        return selection.excluded.filter { it == HOME_RANGE }
    }

    /** 对每个可解析的网络按二分细化，只保留不与 [keep] 重叠的子网；被 keep 整段覆盖的网络不返回。*/
    fun capture(networks: List<Cidr>, keep: List<Cidr> = emptyList()): List<Cidr> {
        val holes = keep.mapNotNull(::normalized)
        return networks.mapNotNull(::normalized).flatMap { captureOne(it, holes) }
    }

    /**
     * 从 [exclusions] 里抠掉落在 [keep] 范围内的部分：无法解析或与 keep 不重叠的项原样保留；
     * 重叠的项复用 [captureOne] 的二分细化，被整段 keep 覆盖则整段去掉。
     */
    fun keepInTunnel(exclusions: List<Cidr>, keep: List<Cidr>): List<Cidr> {
        val holes = keep.mapNotNull(::normalized)
        if (holes.isEmpty()) return exclusions
        return exclusions.flatMap { raw ->
            val orig = normalized(raw) ?: return@flatMap listOf(raw)
            // Non-overlapping entries come back in their raw, unnormalized form. Only overlapping
            // ones are normalized and split.
            if (holes.any { overlaps(it, orig) }) captureOne(orig, holes) else listOf(raw)
        }
    }

    private fun captureOne(net: Cidr, holes: List<Cidr>): List<Cidr> {
        val overlapping = holes.filter { overlaps(it, net) }
        // A /32 cannot be halved, so it is kept whole or dropped.
        if (net.prefixLength >= 32) return if (overlapping.isEmpty()) listOf(net) else emptyList()
        val (lower, upper) = halves(net) ?: return emptyList()
        return when {
            overlapping.isEmpty() -> listOf(lower, upper)
            overlapping.any { contains(it, net) } -> emptyList()
            else -> buildList {
                captureOneWalk(overlapping, this, lower)
                captureOneWalk(overlapping, this, upper)
            }
        }
    }

    private fun captureOneWalk(holes: List<Cidr>, out: MutableList<Cidr>, node: Cidr) {
        val overlapping = holes.filter { overlaps(it, node) }
        when {
            overlapping.isEmpty() -> {
                // During the walk a clear node is emitted as is, /32 leaves included.
                out += node
            }
            // A node is either dropped whole here or halved below. A /32 overlapping a hole is
            // always contained in it, so the halving never reaches a null result.
            overlapping.any { contains(it, node) } -> Unit
            else -> halves(node)?.let { (a, b) ->
                captureOneWalk(holes, out, a)
                captureOneWalk(holes, out, b)
            }
        }
    }

    private fun halves(cidr: Cidr): Pair<Cidr, Cidr>? {
        if (cidr.prefixLength >= 32) return null
        val base = toIpv4(cidr.address) ?: return null
        val childPrefix = cidr.prefixLength + 1
        val upperBase = base or (1L shl (32 - childPrefix))
        return Cidr(cidr.address, childPrefix) to Cidr(fromIpv4(upperBase), childPrefix)
    }

    fun normalize(cidr: Cidr): Cidr? = normalized(cidr)

    fun overlap(a: Cidr, b: Cidr): Boolean = overlaps(a, b)

    /**
     * 解析单个 CIDR 文本为类型化 [Cidr]。接受 `a.b.c.d/len` 形式，前缀可省，视为 /32。
     * 地址不是合法 IPv4 或前缀不在 0..32 时返回 null，不抛异常。
     */
    fun parse(text: String): Cidr? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        val slash = trimmed.indexOf('/')
        val address = if (slash >= 0) trimmed.substring(0, slash) else trimmed
        val prefix = if (slash >= 0) trimmed.substring(slash + 1).toIntOrNull() else 32
        if (prefix == null || prefix !in 0..32) return null
        if (toIpv4(address) == null) return null
        return Cidr(address, prefix)
    }

    // 去重，并去掉已被更短前缀网段覆盖的网段。
    private fun collapse(networks: List<Cidr>): List<Cidr> =
        networks.distinct().filter { candidate -> networks.none { other -> other.prefixLength < candidate.prefixLength && overlaps(other, candidate) } }

    private fun isPrivate(network: Cidr): Boolean = PRIVATE_RANGES.any { contains(it, network) }

    private fun contains(outer: Cidr, inner: Cidr): Boolean =
        inner.prefixLength >= outer.prefixLength && overlaps(outer, inner)

    private fun overlaps(self: Cidr, other: Cidr): Boolean {
        val a = toIpv4(self.address) ?: return false
        val b = toIpv4(other.address) ?: return false
        val sharedPrefix = min(self.prefixLength, other.prefixLength)
        // A /0 network shares no prefix bits with anything, so it overlaps every address.
        if (sharedPrefix == 0) return true
        // For a shared prefix of 12, the mask is 0xFFF00000. This compares the first 12 bits of
        // both bases.
        val mask = (-1L shl (32 - sharedPrefix)) and 0xffffffffL
        return (a and mask) == (b and mask)
    }

    private fun normalized(cidr: Cidr): Cidr? {
        val base = toIpv4(cidr.address) ?: return null
        if (cidr.prefixLength !in 0..32) return null
        val mask = if (cidr.prefixLength == 0) 0L else ((1L shl 32) - (1L shl (32 - cidr.prefixLength)))
        return Cidr(fromIpv4(base and mask), cidr.prefixLength)
    }

    private fun toIpv4(value: String): Long? {
        val parts = value.trim().split('.')
        if (parts.size != 4) return null
        var result = 0L
        for (p in parts) {
            // Only one to three decimal digits are accepted, so "010" reads as 10. Signs, spaces
            // inside a part and empty parts all fail.
            if (p.isEmpty() || p.length > 3 || !p.all { it in '0'..'9' }) return null
            val b = p.toInt()
            if (b > 255) return null
            // Each octet shifts in from the right, which places the first octet in the top byte.
            result = (result shl 8) or b.toLong()
        }
        return result
    }

    private fun fromIpv4(value: Long): String =
        "${(value shr 24) and 0xff}.${(value shr 16) and 0xff}.${(value shr 8) and 0xff}.${value and 0xff}"

    /**
     * Only link candidates are held to this minimum; the fixed ranges are exempt, which is why
     * MULTICAST at /4 passes.
     */
    const val MIN_PREFIX_LENGTH = 16

    /**
     * 链路本地 169.254.0.0/16（APIPA / 自动私有 IP 地址），同时列入 [PRIVATE_RANGES]。
     */
    val LINK_LOCAL = Cidr("169.254.0.0", 16)

    /**
     * IPv4 组播 224.0.0.0/4（只处理 IPv4，[overlaps] 仅支持 IPv4）。
     */
    val MULTICAST = Cidr("224.0.0.0", 4)

    private val PRIVATE_RANGES = listOf(
        Cidr("10.0.0.0", 8),
        Cidr("172.16.0.0", 12),
        Cidr("192.168.0.0", 16),
        Cidr("100.64.0.0", 10),
        LINK_LOCAL
    )

    /**
     * 家庭局域网 192.168.0.0/16：[select] 不校验私有性直接考虑排除，[upstreamRoutes] 只返回它。
     */
    val HOME_RANGE = Cidr("192.168.0.0", 16)
}
