/*
 * Retrofit endpoint that fetches the update manifest for a release channel; callers must pass
 * channel, and platform defaults to android.
 */
package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.UpdateManifestResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface UpdateApi {
    @GET("api/v1/app/version")
    suspend fun appVersion(
        @Query("platform") platform: String = "android",
        @Query("channel") channel: String,
    ): UpdateManifestResponse
}
