/*
 * Holds one device entry decoded from JSON with kotlinx.serialization, mapping the snake_case keys
 * onto Kotlin properties.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and platform are required; any absent optional key decodes to null or false.
 */
@Serializable
data class MyDeviceItem(
    @SerialName("id")
    val id: String,
    @SerialName("platform")
    val platform: Int,
    @SerialName("model")
    val model: String? = null,
    @SerialName("os_version")
    val osVersion: String? = null,
    @SerialName("is_current")
    val isCurrent: Boolean = false,
    @SerialName("has_active_session")
    val hasActiveSession: Boolean = false,
    @SerialName("last_seen_at")
    val lastSeenAt: String? = null,
)
