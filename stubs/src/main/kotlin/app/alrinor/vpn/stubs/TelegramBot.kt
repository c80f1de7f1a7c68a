/*
 * Stand-in for the Telegram login bot. The backend side is real: auth/telegram/start opens a pending
 * login (nonce, five minutes) and auth/telegram/poll answers 202 while it waits, the tokens once it
 * is confirmed, and 4xx when it is unknown, expired or polled from another device. The bot is the
 * stand-in: the bot_url handed out is the page GET /stub/telegram/bot?start=NONCE[&user=ID],
 * which confirms the login as the user pressing Start would (user defaults to one test account).
 */
package app.alrinor.vpn.stubs

const val DEFAULT_TELEGRAM_USER = "700000001"
private const val LOGIN_TTL_S = 300

class TelegramLogin(val nonce: String, val deviceId: String, val expires: Long) {
    var telegramUser: String? = null
}

fun BackendStub.confirmTelegramLogin(nonce: String, telegramUser: String): Boolean {
    val login = telegramLogins[nonce]?.takeIf { now() < it.expires && it.telegramUser == null } ?: return false
    login.telegramUser = telegramUser
    log("TELEGRAM bot: login $nonce confirmed by user $telegramUser")
    return true
}

fun BackendStub.telegramRoutes() {
    route("POST", "api/v1/auth/telegram/start") { c, _ ->
        val nonce = b64url(randomBytes(18))
        telegramLogins[nonce] = TelegramLogin(nonce, c.need("device_id"), now() + LOGIN_TTL_S * 1000L)
        ok(j("nonce" to nonce, "bot_url" to "$baseUrl/stub/telegram/bot?start=$nonce", "expires_in" to LOGIN_TTL_S))
    }
    route("POST", "api/v1/auth/telegram/poll") { c, _ ->
        val login = telegramLogins[c.need("nonce")] ?: throw Fail(404, "telegram_login_not_found")
        if (login.deviceId != c.need("device_id")) throw Fail(403, "telegram_login_other_device")
        val tgUser = login.telegramUser
        when {
            now() >= login.expires -> { telegramLogins.remove(login.nonce); throw Fail(410, "telegram_login_expired") }
            tgUser == null -> Reply(202)
            else -> {
                telegramLogins.remove(login.nonce)
                val user = users.values.firstOrNull { it.telegramId == tgUser } ?: newUser().also { it.telegramId = tgUser }
                signIn(user, deviceFor(user, c))
            }
        }
    }
    route("GET", "stub/telegram/bot") { c, _ ->
        val nonce = c.query["start"]
        when {
            nonce == null -> page("Telegram bot stand-in. Open it from the app's sign-in, or with ?start=NONCE.")
            confirmTelegramLogin(nonce, c.query["user"] ?: DEFAULT_TELEGRAM_USER) -> page("<h3>Telegram bot (stand-in)</h3>Sign-in confirmed. Return to the app.")
            else -> Reply(404, "This sign-in link is unknown, used or expired.", "text/plain; charset=utf-8")
        }
    }
}
