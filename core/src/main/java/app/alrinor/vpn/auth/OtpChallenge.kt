/*
 * Pairs an email with expiry and resend delays, both in seconds.
 */
package app.alrinor.vpn.auth

data class OtpChallenge(
    val email: String,
    val expiresInSeconds: Int,
    val resendInSeconds: Int,
)
