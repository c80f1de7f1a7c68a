package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/** Billing link-code request with an optional referral_code. */
data class BillingLinkCodeRequest(
    @Json(name = "referral_code") val referralCode: String? = null,
)
