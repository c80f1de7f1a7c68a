package app.alrinor.vpn.storage

import java.security.MessageDigest
import java.util.UUID

/**
 * Deterministically derives a UUID v4-shaped device id from a seed string via
 * SHA-256 truncated to 16 bytes with the v4/variant bits set. [random] is the
 * fallback for callers without a seed.
 */
object DeviceIdFactory {
    private const val SALT = "alrinor-device-id-v1"
    private const val HARDWARE_SALT = "alrinor-hardware-id-v1"

    /**
     * Same seed and generation always give the same id; raising generation gives a different id
     * for the same seed.
     */
    fun derive(seed: String, generation: Int = 0): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest("$SALT|$generation|$seed".toByteArray(Charsets.UTF_8))
        return uuidV4From(bytes)
    }

    /**
     * Not reproducible: every call returns a new id.
     */
    fun random(): String = UUID.randomUUID().toString()

    /**
     * Deterministic 64-hex SHA-256 form of the hardware seed.
     */
    fun deriveHardwareId(seed: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest("$HARDWARE_SALT|$seed".toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, negative bytes included, so the result is
        // always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun uuidV4From(bytes16: ByteArray): String {
        // First 16 bytes of the 32-byte digest, with the UUID v4 version (4)
        // and variant (10xx) bits forced on.
        val b = bytes16.copyOf(16)
        b[6] = ((b[6].toInt() and 0x0F) or 0x40).toByte()
        b[8] = ((b[8].toInt() and 0x3F) or 0x80).toByte()
        val hex = b.joinToString("") { "%02x".format(it) }
        // The 32 hex digits are grouped 8-4-4-4-12, the standard UUID text form.
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}" +
            "-${hex.substring(16, 20)}-${hex.substring(20, 32)}"
    }
}
