package app.alrinor.vpn.api

/**
 * Data-class equality compares all three fields, including issuer.
 */
data class CertificatePin(
    val value: String,
    val role: String,
    val issuer: String,
)
