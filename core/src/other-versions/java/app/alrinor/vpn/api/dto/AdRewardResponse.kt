/*
 * Reward reply whose granted flag defaults to false when the key is absent.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class AdRewardResponse(@Json(name = "granted") val granted: Boolean = false)
