package app.alrinor.vpn.api

/**
 * Data-class equality compares all three fields, including operator.
 */
data class CertificatePin(
    val value: String,
    val certificate: String,
    val operator: String,
)
