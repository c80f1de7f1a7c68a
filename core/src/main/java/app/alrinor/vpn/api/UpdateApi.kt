/*
 * Declares the suspend calls for the version manifest and split defaults, implemented by
 * UpdateApiClient.
 */
package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.SplitDefaultsResponse
import app.alrinor.vpn.api.dto.UpdateManifestResponse

interface UpdateApi {
    suspend fun appVersion(platform: String = "android", channel: String): UpdateManifestResponse
    suspend fun splitDefaults(): SplitDefaultsResponse
}
