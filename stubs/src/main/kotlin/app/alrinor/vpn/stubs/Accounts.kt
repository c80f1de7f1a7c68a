// Backend stand-in (see BackendStub.kt): accounts, devices and tokens, e-mail accounts, logout, profile, devices.
package app.alrinor.vpn.stubs

import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

const val ACCESS_TTL_S = 3600
const val REFRESH_TTL_MS = 30L * 24 * 3600 * 1000

class User(val id: String) {
    var email: String? = null
    var emailVerified = false
    var passwordHash: String? = null
    var googleSub: String? = null
    var yandexId: String? = null
    var telegramId: String? = null
    var subscription: Subscription? = null
    var trialUsed = false
    var purchases = 0
    var referralCode: String? = null
    var referredCount = 0
    var pendingCredits = 0
    var pendingCreditRub = 0.0
    var connectDay = 0L
    var connectsToday = 0
    var bonusConnects = 0
    val rewardIds = HashSet<String>()
    val pushTokens = HashSet<String>()
    val identified get() = emailVerified || googleSub != null || yandexId != null || telegramId != null
}

class Device(val id: String, val userId: String, val deviceId: String) {
    var platform: Int? = null
    var model: String? = null
    var osVersion: String? = null
    var lastSeen = 0L
    var revokedAt: Long? = null
}

class TokenPair(val userId: String, val deviceRow: String) {
    var access = ""
    var accessExpires = 0L
    var refresh = ""
    var refreshExpires = 0L
}

class Auth(val user: User, val device: Device)

fun BackendStub.newUser(): User = User("u_" + upperCode(12).lowercase()).also { users[it.id] = it }

fun BackendStub.deviceFor(user: User, c: Call): Device {
    val deviceId = c.deviceId()
    val d = devices.values.firstOrNull { it.userId == user.id && it.deviceId == deviceId && it.revokedAt == null }
        ?: Device("dev_" + upperCode(10).lowercase(), user.id, deviceId).also { devices[it.id] = it }
    return describe(d, c)
}

fun BackendStub.describe(d: Device, c: Call): Device {
    c.int("platform")?.let { d.platform = it }
    (c.str("device_model") ?: c.str("model"))?.let { d.model = it }
    c.str("os_version")?.let { d.osVersion = it }
    d.lastSeen = now()
    return d
}

/** New tokens for [t] (the old ones stop working): the AuthResponse body. */
fun BackendStub.rotate(t: TokenPair): Reply {
    t.access = token("at"); t.accessExpires = now() + ACCESS_TTL_S * 1000L
    t.refresh = token("rt"); t.refreshExpires = now() + REFRESH_TTL_MS
    return ok(j("access_token" to t.access, "refresh_token" to t.refresh, "expires_in" to ACCESS_TTL_S, "user_id" to t.userId))
}

fun BackendStub.signIn(user: User, device: Device) = rotate(TokenPair(user.id, device.id).also { tokens += it })

/** The caller behind the bearer token; 401 when it is missing, unknown, expired or its device revoked. */
fun BackendStub.auth(c: Call): Auth {
    val bearer = c.headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: throw Fail(401, "unauthorized")
    val t = tokens.firstOrNull { it.access == bearer } ?: throw Fail(401, "invalid_token")
    if (now() >= t.accessExpires) throw Fail(401, "token_expired")
    val user = users[t.userId] ?: throw Fail(401, "invalid_token")
    val device = devices[t.deviceRow]?.takeIf { it.revokedAt == null } ?: throw Fail(401, "device_revoked")
    device.lastSeen = now()
    return Auth(user, device)
}

fun hashPassword(password: String, salt: ByteArray = randomBytes(16)): String {
    val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
    return b64(salt) + ":" + b64(hash)
}

fun passwordMatches(password: String, stored: String?): Boolean = stored != null &&
    MessageDigest.isEqual(hashPassword(password, java.util.Base64.getDecoder().decode(stored.substringBefore(':'))).toByteArray(), stored.toByteArray())

fun checkStrong(password: String) {
    if (password.length < 6) throw Fail(400, "weak_password")
}

fun Call.email(): String = need("email").trim().lowercase().also { if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it)) throw Fail(400, "invalid_email") }

fun BackendStub.deleteUser(user: User) {
    users.remove(user.id)
    tokens.removeAll { it.userId == user.id }
    sessions.values.filter { it.userId == user.id }.forEach { it.ended = now() }
    devices.values.filter { it.userId == user.id }.forEach { it.revokedAt = now() }
    deviceUsers.values.removeAll { it == user.id }
}

fun BackendStub.accountRoutes() {
    route("POST", "api/v1/auth/device") { c, _ ->
        val deviceId = c.need("device_id")
        val user = deviceUsers[deviceId]?.let(users::get) ?: newUser().also { deviceUsers[deviceId] = it.id }
        signIn(user, deviceFor(user, c))
    }
    route("POST", "api/v1/auth/refresh") { c, _ ->
        val t = tokens.firstOrNull { it.refresh == c.need("refresh_token") } ?: throw Fail(401, "invalid_refresh_token")
        val device = devices[t.deviceRow]
        if (now() >= t.refreshExpires || users[t.userId] == null || device?.revokedAt != null) {
            tokens.remove(t)
            throw Fail(401, "invalid_refresh_token")
        }
        device?.lastSeen = now()
        rotate(t)
    }
    route("POST", "api/v1/auth/email/register") { c, _ ->
        val a = auth(c)
        val email = c.email()
        val password = c.need("password")
        if (users.values.any { it !== a.user && it.email == email && it.emailVerified }) throw Fail(409, "email_already_in_use")
        if (a.user.emailVerified && a.user.email != email) throw Fail(409, "account_has_email")
        checkStrong(password)
        a.user.email = email
        a.user.passwordHash = hashPassword(password)
        sendCode(a.user, email, "verify")
    }
    route("POST", "api/v1/auth/email/verify") { c, _ ->
        val a = auth(c)
        val email = c.email()
        val otp = checkCode(email, "verify", c.need("code").trim())
        val verified = otp != null && otp.userId == a.user.id && a.user.email == email
        if (verified) {
            if (users.values.any { it !== a.user && it.email == email && it.emailVerified }) throw Fail(409, "email_already_in_use")
            a.user.emailVerified = true
        }
        ok(j("verified" to verified))
    }
    route("POST", "api/v1/auth/email/resend") { c, _ ->
        val user = auth(c).user
        val email = user.email?.takeIf { !user.emailVerified } ?: throw Fail(400, "nothing_to_verify")
        sendCode(user, email, "verify")
    }
    route("POST", "api/v1/auth/email/login") { c, _ ->
        val email = c.email()
        val user = users.values.firstOrNull { it.email == email && it.emailVerified }
        if (user == null || !passwordMatches(c.need("password"), user.passwordHash)) throw Fail(401, "invalid_credentials")
        signIn(user, deviceFor(user, c))
    }
    route("POST", "api/v1/auth/email/password/reset-request") { c, _ ->
        val email = c.email()
        // The same answer whether or not the address has an account, so none can be told apart.
        users.values.firstOrNull { it.email == email && it.emailVerified }?.let { sendCode(it, email, "reset") }
            ?: ok(j("email" to email, "expires_in" to OTP_TTL_S, "resend_in" to RESEND_S))
    }
    route("POST", "api/v1/auth/email/password/reset-confirm") { c, _ ->
        val email = c.email()
        val password = c.need("new_password")
        checkStrong(password)
        val user = checkCode(email, "reset", c.need("code").trim())?.let { users[it.userId] }
        user?.passwordHash = hashPassword(password)
        ok(j("ok" to (user != null)))
    }
    route("POST", "api/v1/auth/email/password/set-request") { c, _ ->
        val user = auth(c).user
        val email = user.email?.takeIf { user.emailVerified } ?: throw Fail(400, "verified_email_required")
        if (user.passwordHash != null) throw Fail(409, "password_already_set")
        sendCode(user, email, "set")
    }
    route("POST", "api/v1/auth/email/password/set-confirm") { c, _ ->
        val user = auth(c).user
        val password = c.need("new_password")
        checkStrong(password)
        val done = user.passwordHash == null && checkCode(user.email.orEmpty(), "set", c.need("code").trim())?.userId == user.id
        if (done) user.passwordHash = hashPassword(password)
        ok(j("ok" to done))
    }
    route("POST", "api/v1/auth/logout") { c, _ ->
        val refresh = c.str("refresh_token")
        val bearer = c.headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        tokens.removeAll { it.refresh == refresh || it.access == bearer }
        ok(j("success" to true))
    }
    route("POST", "api/v1/auth/logout-all") { c, _ ->
        val user = auth(c).user
        tokens.removeAll { it.userId == user.id }
        ok(j("success" to true))
    }
    route("GET", "api/v1/user/me") { c, _ ->
        val a = auth(c)
        ok(j(
            "user_id" to a.user.id, "tier" to a.user.tier(now()), "device_id" to a.device.deviceId,
            "plan_id" to a.user.activeSub(now())?.plan?.id, "email" to a.user.email,
            "email_verified" to a.user.emailVerified, "has_password" to (a.user.passwordHash != null),
        ))
    }
    route("DELETE", "api/v1/user/me") { c, _ -> deleteUser(auth(c).user); noContent }
    route("POST", "api/v1/user/device") { c, _ ->
        describe(auth(c).device, c)
        noContent
    }
    route("GET", "api/v1/user/devices") { c, _ ->
        val a = auth(c)
        ok(j("devices" to devices.values.filter { it.userId == a.user.id && it.revokedAt == null }.map { d ->
            j(
                "id" to d.id, "platform" to (d.platform ?: 0), "model" to d.model, "os_version" to d.osVersion,
                "is_current" to (d.id == a.device.id), "has_active_session" to (activeSessionOf(d.id) != null),
                "last_seen_at" to iso(d.lastSeen),
            )
        }))
    }
    route("POST", "api/v1/user/devices/{id}/revoke") { c, p ->
        val a = auth(c)
        val d = devices[p[0]]?.takeIf { it.userId == a.user.id && it.revokedAt == null } ?: throw Fail(404, "device_not_found")
        if (d.id == a.device.id) throw Fail(400, "cannot_revoke_current_device")
        d.revokedAt = now()
        tokens.removeAll { it.deviceRow == d.id }
        val ended = sessions.values.filter { it.deviceRow == d.id && it.active(now()) }.onEach { it.ended = now() }.size
        ok(j("device_id" to d.id, "revoked_at" to iso(now()), "sessions_ended" to ended))
    }
    route("POST", "api/v1/user/push-token") { c, _ ->
        auth(c).user.pushTokens += c.str("platform").orEmpty() + ":" + c.need("token")
        ok(j("success" to true))
    }
    route("DELETE", "api/v1/user/push-token") { c, _ ->
        val user = auth(c).user
        val platform = c.query["platform"] ?: "android"
        user.pushTokens.removeAll { it.startsWith("$platform:") && (c.query["token"] == null || it == "$platform:${c.query["token"]}") }
        ok(j("success" to true))
    }
}
