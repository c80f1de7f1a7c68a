package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * AWG параметры обфускации.
 *
 * jc, jmin, jmax, s1, s2 и h1..h4 обязательны; остальные поля опциональны
 * с дефолтами, так что пропуски в ответе бэка не приводят к ошибке.
 *
 * **Для логов всегда используй [toString]** — он маскирует
 * `headerProtectionKey` в "<redacted>" в отличие от default data-class toString
 * который покажет полный ключ.
 */
@Serializable
data class AwgParams(
    val jc: Int,
    val jmin: Int,
    val jmax: Int,
    val s1: Int,
    val s2: Int,
    val s3: Int = 0,
    val s4: Int = 0,
    val h1: Long,
    val h2: Long,
    val h3: Long,
    val h4: Long,
    @SerialName("h1_range") val h1Range: String? = null,
    @SerialName("h2_range") val h2Range: String? = null,
    @SerialName("h3_range") val h3Range: String? = null,
    @SerialName("h4_range") val h4Range: String? = null,
    val i1: String? = null,
    val i2: String? = null,
    val i3: String? = null,
    val i4: String? = null,
    val i5: String? = null,
    @SerialName("header_protection_key") val headerProtectionKey: String? = null,
    @SerialName("content_padding_addition") val contentPaddingAddition: String? = null,
    @SerialName("random_trailers") val randomTrailers: Boolean? = null,
    @SerialName("disable_cookies") val disableCookies: Boolean? = null,
    @SerialName("rekey_after_time") val rekeyAfterTime: String? = null,
    @SerialName("rekey_timeout") val rekeyTimeout: String? = null,
    @SerialName("reject_after_time") val rejectAfterTime: String? = null,
    @SerialName("keepalive_timeout") val keepaliveTimeout: String? = null,
    @SerialName("max_handshake_attempts") val maxHandshakeAttempts: String? = null,
) {
    /**
     * Builds the text field by field in declaration order, in the same "AwgParams(name=value,
     * ...)" shape as the generated toString. A field added to the constructor must also be
     * appended here by hand, or it will be missing from the logs.
     */
    override fun toString(): String = buildString {
        append("AwgParams(")
        append("jc=$jc, jmin=$jmin, jmax=$jmax, s1=$s1, s2=$s2, s3=$s3, s4=$s4, ")
        append("h1=$h1, h2=$h2, h3=$h3, h4=$h4, ")
        append("h1Range=$h1Range, h2Range=$h2Range, h3Range=$h3Range, h4Range=$h4Range, ")
        append("i1=$i1, i2=$i2, i3=$i3, i4=$i4, i5=$i5, ")
        // Any non-null key prints as <redacted> and only a null key prints as null, so logs show
        // whether a key was set without revealing its value.
        append("headerProtectionKey=${headerProtectionKey?.let { "<redacted>" } ?: "null"}, ")
        append("contentPaddingAddition=$contentPaddingAddition, ")
        append("randomTrailers=$randomTrailers, disableCookies=$disableCookies, ")
        append("rekeyAfterTime=$rekeyAfterTime, rekeyTimeout=$rekeyTimeout, ")
        append("rejectAfterTime=$rejectAfterTime, keepaliveTimeout=$keepaliveTimeout, ")
        append("maxHandshakeAttempts=$maxHandshakeAttempts")
        // The last field has no trailing ", " separator, so the output ends with
        // "maxHandshakeAttempts=value)".
        append(")")
    }
}
