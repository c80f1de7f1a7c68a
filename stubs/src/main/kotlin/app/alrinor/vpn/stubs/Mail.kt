/*
 * Stand-in for the mail service the backend sends one-time codes through: nothing is mailed; each
 * message is written to the stub's log (and stub.log in its data folder) and kept, so that runs can
 * read it at GET /stub/mail?to=ADDRESS and tests through BackendStub.lastCode. The codes themselves
 * are real: six digits, ten minutes, five tries, one resend a minute.
 */
package app.alrinor.vpn.stubs

const val OTP_TTL_S = 600
const val RESEND_S = 60
private const val MAX_TRIES = 5

class Otp(val email: String, val purpose: String, val userId: String, val code: String, val expires: Long, val sentAt: Long) {
    var tries = 0
}

class Mail(val to: String, val purpose: String, val code: String, val sentAt: Long)

/** Mails a new code for [purpose] to [email] and answers with the OtpChallengeResponse body. */
fun BackendStub.sendCode(user: User, email: String, purpose: String): Reply {
    otps.lastOrNull { it.email == email && it.purpose == purpose }?.let {
        if (now() < it.sentAt + RESEND_S * 1000L) throw Fail(429, "resend_too_soon")
    }
    otps.removeAll { it.email == email && it.purpose == purpose }
    val code = (100_000 + rnd.nextInt(900_000)).toString()
    otps += Otp(email, purpose, user.id, code, now() + OTP_TTL_S * 1000L, now())
    mails += Mail(email, purpose, code, now())
    log("MAIL to=$email purpose=$purpose code=$code")
    return ok(j("email" to email, "expires_in" to OTP_TTL_S, "resend_in" to RESEND_S))
}

/** The code's record when [code] is the live one for [email] and [purpose]; it is used up then. */
fun BackendStub.checkCode(email: String, purpose: String, code: String): Otp? {
    val otp = otps.lastOrNull { it.email == email && it.purpose == purpose } ?: return null
    if (now() >= otp.expires || otp.code != code) {
        if (now() >= otp.expires || ++otp.tries >= MAX_TRIES) otps.remove(otp)
        return null
    }
    otps.remove(otp)
    return otp
}

fun BackendStub.mailRoutes() {
    route("GET", "stub/mail") { c, _ ->
        val to = (c.query["to"] ?: throw Fail(400, "missing_to")).trim().lowercase()
        val m = mails.lastOrNull { it.to == to } ?: throw Fail(404, "no_mail")
        ok(j("to" to m.to, "purpose" to m.purpose, "code" to m.code, "sent_at" to iso(m.sentAt)))
    }
}
