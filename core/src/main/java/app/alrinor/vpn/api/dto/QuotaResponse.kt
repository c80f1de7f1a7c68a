/*
 * Describes the decoded quota payload, mapping snake_case JSON keys onto Kotlin properties with
 * @SerialName.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The byte counters default to null, so their keys may be left out of the JSON.
 */
@Serializable
data class QuotaResponse(
    val tier: Int,
    @SerialName("active_session") val activeSession: QuotaActiveSession?,
    val subscription: QuotaSubscription?,
    @SerialName("bytes_used_today") val bytesUsedToday: Long? = null,
    @SerialName("bytes_limit") val bytesLimit: Long? = null,
)
