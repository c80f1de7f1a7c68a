/*
 * Holds a nonce and bot URL with an expiry time in seconds.
 */
package app.alrinor.vpn.auth

data class TelegramLoginAttempt(
    val nonce: String,
    val botUrl: String,
    val expiresInSeconds: Int,
)
