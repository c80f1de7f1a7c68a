/*
 * Holds one private and one public key string as an immutable value.
 */
package app.alrinor.vpn.tunnel

data class TunnelKeyPair(
    val privateKey: String,
    val publicKey: String
)
