package app.alrinor.vpn.storage

import java.security.MessageDigest
import java.util.UUID

object DeviceIdFactory {
    /**
     * Separate salts keep the device ID and the hardware ID made from one seed unrelated.
     */
    private const val SALT = "alrinor-device-id-v1"
    private const val HARDWARE_SALT = "alrinor-hardware-id-v1"

    // Deterministic UUIDv4-shaped ID from the salted SHA-256 of generation and seed.
    fun derive(seed: String, generation: Int = 0): String {
        // Changing generation gives a new, unrelated ID for the same seed.
        val input = "$SALT|$generation|$seed"
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        return uuidV4From(bytes)
    }

    fun random(): String = UUID.randomUUID().toString()

    // Stable lowercase hex SHA-256 of the salted seed: same seed -> same 64-char string.
    fun deriveHardwareId(seed: String): String {
        val input = "$HARDWARE_SALT|$seed"
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun uuidV4From(bytes: ByteArray): String {
        // A UUID holds 128 bits, so only the first 16 of the 32 digest bytes are used.
        val b = bytes.copyOf(16)
        // Set version 4 bits
        b[6] = ((b[6].toInt() and 0x0f) or 0x40).toByte()
        // Set variant bits
        b[8] = ((b[8].toInt() and 0x3f) or 0x80).toByte()
        val hex = b.joinToString("") { "%02x".format(it) }
        return "${hex.substring(0,8)}-${hex.substring(8,12)}-${hex.substring(12,16)}-${hex.substring(16,20)}-${hex.substring(20,32)}"
    }
}
