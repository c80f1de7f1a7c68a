/*
 * Creates X25519 keypairs as standard base64 strings in a TunnelKeyPair, and converts such a
 * base64 key into lowercase hex.
 */
package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.tunnel.TunnelKeyPair
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Generates WireGuard (X25519) keypairs locally.
 */
object X25519KeyPair {
    private val random = SecureRandom()

    fun generate(): TunnelKeyPair {
        // The public key is derived from this private key, so the two always match.
        val privateKey = X25519PrivateKeyParameters(random)
        val publicKey: X25519PublicKeyParameters = privateKey.generatePublicKey()
        val encoder = Base64.getEncoder()
        return TunnelKeyPair(
            privateKey = encoder.encodeToString(privateKey.encoded),
            publicKey = encoder.encodeToString(publicKey.encoded),
        )
    }

    /** Lowercase hex form of a base64 WireGuard key. */
    fun base64ToHex(base64Key: String): String {
        val bytes = Base64.getDecoder().decode(base64Key.trim())
        // require throws IllegalArgumentException for any other decoded length.
        require(bytes.size == 32) { "WireGuard key must decode to 32 bytes, got ${bytes.size}" }
        return buildString(64) {
            // Masking with 0xff undoes sign extension (byte -1 becomes ff), and padStart keeps
            // 0x0a as 0a, giving exactly 64 characters.
            bytes.forEach { append(it.toInt().and(0xff).toString(16).padStart(2, '0')) }
        }
    }
}
