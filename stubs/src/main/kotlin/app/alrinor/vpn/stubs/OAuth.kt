/*
 * Stand-in for the Google and Yandex sign-in services. GET /stub/oauth/{google|yandex}/authorize consents at once for
 * login_hint= (else <provider>-user@example.test) and redirects to the loopback redirect_uri with a code and the state;
 * POST /stub/oauth/google/token trades a Google code (PKCE S256) for an id_token this stub signs. auth/google and
 * auth/yandex accept only what it issued: a signed id_token, or a Yandex code with its verifier and redirect URI.
 */
package app.alrinor.vpn.stubs

import java.net.URLEncoder
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class OAuthCode(val provider: String, val email: String, val redirectUri: String, val challenge: String?, val clientId: String?, val expires: Long)

private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

private fun BackendStub.sign(data: String): String =
    b64url(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(oauthSecret, "HmacSHA256")) }.doFinal(data.toByteArray()))

/** Takes the code once: right provider, not expired, same redirect URI, verifier matching the challenge. */
private fun BackendStub.redeem(provider: String, code: String, verifier: String?, redirectUri: String?): OAuthCode {
    val grant = oauthCodes.remove(code)?.takeIf { it.provider == provider && now() < it.expires } ?: throw Fail(400, "invalid_grant")
    if (redirectUri != grant.redirectUri) throw Fail(400, "redirect_uri_mismatch")
    if (grant.challenge != null && (verifier == null || b64url(sha256(verifier)) != grant.challenge)) throw Fail(400, "invalid_code_verifier")
    return grant
}

/** The account of a provider identity: found by it, else by its verified e-mail, else a new one. */
private fun BackendStub.providerUser(email: String, find: (User) -> Boolean, link: (User) -> Unit): User {
    val user = users.values.firstOrNull(find) ?: users.values.firstOrNull { it.email == email && it.emailVerified } ?: newUser()
    link(user)
    if (!user.emailVerified) { user.email = email; user.emailVerified = true }
    return user
}

fun BackendStub.oauthRoutes() {
    route("GET", "stub/oauth/{provider}/authorize") { c, p ->
        val provider = p[0].takeIf { it == "google" || it == "yandex" } ?: throw Fail(404, "not_found")
        val redirect = c.query["redirect_uri"]?.takeIf { it.startsWith("http://127.0.0.1:") || it.startsWith("http://localhost:") }
            ?: throw Fail(400, "redirect_uri_not_loopback")
        val email = c.query["login_hint"]?.trim()?.lowercase()?.takeIf { '@' in it } ?: "$provider-user@example.test"
        val code = token("oc")
        oauthCodes[code] = OAuthCode(provider, email, redirect, c.query["code_challenge"], c.query["client_id"], now() + 600_000)
        val sep = if ('?' in redirect) '&' else '?'
        Reply(302, headers = mapOf("Location" to "$redirect${sep}code=${enc(code)}&state=${enc(c.query["state"].orEmpty())}"))
    }
    route("POST", "stub/oauth/google/token") { c, _ ->
        val f = form(c.raw.decodeToString())
        if (f["grant_type"] != "authorization_code") throw Fail(400, "unsupported_grant_type")
        val grant = redeem("google", f["code"].orEmpty(), f["code_verifier"], f["redirect_uri"])
        val head = b64url("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = j(
            "iss" to "alrinor-stub-oauth", "aud" to (grant.clientId ?: f["client_id"]), "sub" to "g-" + b64url(sha256(grant.email)).take(16),
            "email" to grant.email, "email_verified" to true, "iat" to now() / 1000, "exp" to now() / 1000 + 3600,
        )
        val body = head + "." + b64url(claims.toString().toByteArray())
        ok(j("access_token" to token("ga"), "id_token" to body + "." + sign(body), "token_type" to "Bearer", "expires_in" to 3600))
    }
    route("POST", "api/v1/auth/google") { c, _ ->
        val parts = c.need("id_token").split('.')
        if (parts.size != 3 || sign(parts[0] + "." + parts[1]) != parts[2]) throw Fail(401, "invalid_id_token")
        val claims = Json.parseToJsonElement(java.util.Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
        if (claims["exp"]!!.jsonPrimitive.long * 1000 <= now()) throw Fail(401, "id_token_expired")
        val sub = claims["sub"]!!.jsonPrimitive.content
        val user = providerUser(claims["email"]!!.jsonPrimitive.content, { it.googleSub == sub }) { it.googleSub = sub }
        signIn(user, deviceFor(user, c))
    }
    route("POST", "api/v1/auth/yandex") { c, _ ->
        val grant = redeem("yandex", c.need("code"), c.need("code_verifier"), c.need("redirect_uri"))
        val id = "y-" + b64url(sha256(grant.email)).take(16)
        val user = providerUser(grant.email, { it.yandexId == id }) { it.yandexId = id }
        signIn(user, deviceFor(user, c))
    }
}
