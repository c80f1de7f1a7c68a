/*
 * A null subscription means the JSON had no subscription object, or it was null.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class SubscriptionResponse(
    @Json(name = "subscription") val subscription: SubscriptionDetails?
)
