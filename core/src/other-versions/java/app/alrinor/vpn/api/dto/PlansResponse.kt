/*
 * Wraps the JSON "plans" array as a list of BillingPlan through Moshi.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class PlansResponse(
    @Json(name = "plans") val plans: List<BillingPlan>,
)
