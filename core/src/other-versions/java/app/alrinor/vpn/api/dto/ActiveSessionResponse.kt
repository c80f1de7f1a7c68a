package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

// Active-session lookup response: the current session, if any, plus device counts.
data class ActiveSessionResponse(
    // Null when the caller has no active session.
    @Json(name = "session") val session: ActiveSession?,
    // Optional: an absent field is left as null.
    @Json(name = "active_devices") val activeDevices: Int? = null,
    @Json(name = "device_allowance") val deviceAllowance: Int? = null,
)
