// Backend stand-in (see BackendStub.kt): nodes on this machine (AWG 127.0.0.1:51820, Xray 127.0.0.1:8443-8445), sessions, quota.
package app.alrinor.vpn.stubs

import java.security.KeyPairGenerator
import java.util.UUID

const val AWG = 0
const val XRAY = 1
const val FREE_DEVICES = 1
const val FREE_CONNECTS_PER_DAY = 20
const val AWG_PORT = 51820
const val XRAY_PORT = 8443
private const val FREE_SESSION_MS = 3600_000L
private const val PREMIUM_SESSION_MS = 24 * 3600_000L
const val DAY_MS = 24 * 3600_000L
/** The tunnel's server side, handed out as the DNS inside the tunnel. */
private const val TUNNEL_GATEWAY = "10.66.0.1"

class X25519Keys(val private: ByteArray, val public: ByteArray)

/** A real X25519 pair; the raw 32 bytes are the tails of the JDK's PKCS#8 and X.509 encodings. */
fun x25519(): X25519Keys = KeyPairGenerator.getInstance("X25519").generateKeyPair()
    .let { X25519Keys(it.private.encoded.takeLast(32).toByteArray(), it.public.encoded.takeLast(32).toByteArray()) }

/** [protocols]: the ones the node serves, its preferred one first. */
class Node(
    val id: String, val country: String, val countryCode: String, val city: String, val free: Boolean, val recommended: Boolean,
    val protocols: List<Int> = listOf(AWG, XRAY),
) {
    val awgKeys = x25519()
    val realityKeys = x25519()
    val shortId = randomBytes(4).joinToString("") { "%02x".format(it) }
    val awgParams = run {
        val s1 = 15 + rnd.nextInt(100)
        val s2 = (15 + rnd.nextInt(100)).let { if (it == s1 + 56) it + 1 else it }
        val h = generateSequence { 5L + rnd.nextInt(Int.MAX_VALUE - 5) }.distinct().take(4).toList()
        j("jc" to 4, "jmin" to 40, "jmax" to 70, "s1" to s1, "s2" to s2, "h1" to h[0], "h2" to h[1], "h3" to h[2], "h4" to h[3])
    }
}

fun defaultNodes() = listOf(
    Node("fi-1", "Finland", "FI", "Helsinki", free = true, recommended = true),
    Node("de-1", "Germany", "DE", "Frankfurt", free = true, recommended = false),
    Node("nl-1", "Netherlands", "NL", "Amsterdam", free = false, recommended = true),
    Node("us-1", "United States", "US", "New York", free = false, recommended = false),
    Node("se-1", "Sweden", "SE", "Stockholm", free = true, recommended = false, protocols = listOf(XRAY)),
)

class VpnSession(
    val id: String, val userId: String, val deviceRow: String, val node: Node, val protocol: Int,
    val started: Long, val expires: Long, val clientKey: String?, val address: String, val xrayUuid: String, val idempotencyKey: String?,
) {
    var ended: Long? = null
    fun active(now: Long) = ended == null && now < expires
}

fun BackendStub.activeSessionOf(deviceRow: String) = sessions.values.lastOrNull { it.deviceRow == deviceRow && it.active(now()) }

fun BackendStub.allowance(user: User) = user.activeSub(now())?.let { it.plan.devices + it.extraSlots } ?: FREE_DEVICES

private fun BackendStub.rollDay(user: User) {
    val day = now() / DAY_MS
    if (user.connectDay != day) { user.connectDay = day; user.connectsToday = 0; user.bonusConnects = 0 }
}

private fun BackendStub.activeDevices(user: User) = sessions.values.filter { it.userId == user.id && it.active(now()) }.map { it.deviceRow }.distinct()

/** The fields of both ActiveSession and QuotaActiveSession. */
private fun BackendStub.sessionJson(s: VpnSession) = j(
    "session_id" to s.id, "protocol" to s.protocol, "server_id" to s.node.id, "country" to s.node.country, "country_code" to s.node.countryCode,
    "started_at" to iso(s.started), "expires_at" to iso(s.expires), "seconds_remaining" to ((s.expires - now()) / 1000).toInt(),
    "seconds_total" to ((s.expires - s.started) / 1000).toInt(),
)

private fun BackendStub.connectReply(s: VpnSession, user: User): Reply {
    val n = s.node
    val awg = j(
        "server_public_key" to b64(n.awgKeys.public), "endpoint" to "127.0.0.1:$AWG_PORT", "assigned_ip" to s.address,
        "allowed_ips" to listOf("0.0.0.0/0"), "awg_params" to n.awgParams, "alternative_endpoints" to emptyList<String>(),
    )
    val xray = j(
        "uuid" to s.xrayUuid, "endpoint" to "127.0.0.1:$XRAY_PORT", "server_name" to "${n.id}.stub.alrinor.test",
        "public_key" to b64url(n.realityKeys.public), "short_id" to n.shortId, "flow" to "xtls-rprx-vision", "network" to "tcp",
        "security" to "reality", "fingerprint" to "chrome", "spider_x" to "/", "service_path" to null,
        "alternatives" to listOf(
            j("endpoint" to "127.0.0.1:${XRAY_PORT + 1}", "network" to "grpc", "flow" to "", "service_path" to "grpc"),
            j("endpoint" to "127.0.0.1:${XRAY_PORT + 2}", "network" to "xhttp", "flow" to "", "service_path" to "/xh"),
        ),
    )
    val premium = user.tier(now()) == 1
    return ok(j(
        "session_id" to s.id, "server_id" to n.id, "protocol" to s.protocol, "dns" to listOf(TUNNEL_GATEWAY),
        "session_expires_at" to iso(s.expires), "awg" to awg.takeIf { s.protocol == AWG }, "xray" to xray.takeIf { s.protocol == XRAY },
        "proxy" to null, "ipv6_first" to false,
        "alternatives" to nodes.filter { it !== n && (it.free || premium) }.map { j("server_id" to it.id, "protocol" to if (s.protocol in it.protocols) s.protocol else it.protocols.first()) },
    ))
}

fun BackendStub.vpnRoutes() {
    route("GET", "api/v1/vpn/servers") { c, _ ->
        val premium = auth(c).user.tier(now()) == 1
        ok(j("servers" to nodes.map {
            j(
                "id" to it.id, "country" to it.country, "country_code" to it.countryCode, "city" to it.city,
                "available_on_free" to it.free, "recommended" to it.recommended, "locked" to (!it.free && !premium),
                "supported_protocols" to it.protocols, "preferred_protocol" to it.protocols.first(),
            )
        }))
    }
    route("POST", "api/v1/vpn/connect") { c, _ ->
        val a = auth(c)
        val user = a.user
        val key = c.str("idempotency_key")
        sessions.values.firstOrNull { key != null && it.idempotencyKey == key && it.deviceRow == a.device.id && it.active(now()) }
            ?.let { return@route connectReply(it, user) }
        val premium = user.tier(now()) == 1
        val wanted = c.need("server_id")
        // "auto": the backend picks the recommended node the user may use, and reports it in server_id.
        val node = (if (wanted == "auto") nodes.filter { it.free || premium }.maxByOrNull { it.recommended } else nodes.firstOrNull { it.id == wanted })
            ?: throw Fail(404, "server_not_found")
        val protocol = c.int("protocol") ?: AWG
        if (!node.free && !premium) throw if (user.subscription != null) Fail(402, "subscription_expired") else Fail(403, "server_locked")
        if (protocol !in node.protocols) throw Fail(503, "protocol_unavailable")
        val clientKey = c.str("public_key")
        if (protocol == AWG && runCatching { java.util.Base64.getDecoder().decode(clientKey).size }.getOrNull() != 32) throw Fail(400, "invalid_public_key")
        if (activeDevices(user).count { it != a.device.id } >= allowance(user)) throw Fail(409, "device_limit_reached")
        if (!premium) {
            rollDay(user)
            if (user.connectsToday >= FREE_CONNECTS_PER_DAY + user.bonusConnects) throw Fail(402, "daily_limit_reached")
            user.connectsToday++
        }
        // One session per device: a reconnect (or a reprovision naming the old one) ends the last.
        (sessions.values.filter { it.deviceRow == a.device.id } + listOfNotNull(sessions[c.str("previous_session_id")].takeIf { it?.userId == user.id }))
            .filter { it.active(now()) }.forEach { it.ended = now() }
        val n = ++addressCounter
        val length = if (premium) minOf(PREMIUM_SESSION_MS, user.activeSub(now())!!.expires - now()) else FREE_SESSION_MS
        val s = VpnSession(
            "ses_" + upperCode(12).lowercase(), user.id, a.device.id, node, protocol, now(), now() + length,
            clientKey, "10.66.${n / 253}.${n % 253 + 1}/32", UUID.randomUUID().toString(), key,
        )
        sessions[s.id] = s
        connectReply(s, user)
    }
    route("POST", "api/v1/vpn/disconnect") { c, _ ->
        val a = auth(c)
        val s = sessions[c.need("session_id")]?.takeIf { it.userId == a.user.id && it.ended == null } ?: throw Fail(404, "session_not_found")
        s.ended = minOf(now(), s.expires)
        ok(j("session_id" to s.id, "duration_seconds" to ((s.ended!! - s.started) / 1000).toInt()))
    }
    route("GET", "api/v1/vpn/session/active") { c, _ ->
        val a = auth(c)
        ok(j("session" to activeSessionOf(a.device.id)?.let { sessionJson(it) }, "active_devices" to activeDevices(a.user).size, "device_allowance" to allowance(a.user)))
    }
    route("POST", "api/v1/vpn/report") { c, _ ->
        val a = auth(c)
        c.need("server_id")
        log("REPORT from ${a.device.id}: ${c.body}")
        noContent
    }
    route("GET", "api/v1/user/quota") { c, _ ->
        val a = auth(c)
        val sub = a.user.activeSub(now())
        ok(j(
            "tier" to a.user.tier(now()),
            "active_session" to activeSessionOf(a.device.id)?.let { sessionJson(it) },
            "subscription" to sub?.let { j("plan_id" to it.plan.id, "expires_at" to iso(it.expires), "days_remaining" to it.daysRemaining(now())) },
        ))
    }
    route("POST", "api/v1/ads/reward") { c, _ ->
        val user = auth(c).user
        val id = c.need("request_id")
        if (user.tier(now()) == 1) return@route ok(j("granted" to false))
        // One extra connect per rewarded ad; the same request id never counts twice.
        rollDay(user)
        if (user.rewardIds.add(id)) user.bonusConnects++
        ok(j("granted" to true))
    }
}
