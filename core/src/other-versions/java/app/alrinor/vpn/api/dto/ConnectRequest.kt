/*
 * Builds the body of a request to open a session on a chosen server, with Moshi mapping each
 * property to a snake_case JSON key.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * serverId and protocol have no defaults, and publicKey must be passed even though it may be null;
 * mode and clientType default to 0.
 */
data class ConnectRequest(
    @Json(name = "public_key")
    val publicKey: String?,

    @Json(name = "server_id")
    val serverId: String,

    @Json(name = "mode")
    val mode: Int = 0,

    @Json(name = "client_type")
    val clientType: Int = 0,

    @Json(name = "protocol")
    val protocol: Int,

    @Json(name = "idempotency_key")
    val idempotencyKey: String? = null,

    @Json(name = "engine")
    val engine: Int? = null,

    @Json(name = "previous_session_id")
    val previousSessionId: String? = null
)
