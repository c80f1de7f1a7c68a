/*
 * Answers OkHttp auth challenges by returning a retried request with a usable access token, or
 * null to give up. It first reuses a token that another call has already stored. Otherwise it
 * exchanges the stored refresh token and device identifiers for a new token pair, saves the pair,
 * and then retries.
 */
package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.RefreshRequest
import app.alrinor.vpn.auth.DeviceInfo
import app.alrinor.vpn.storage.SecureStoreContract
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.HttpException

class AuthAuthenticator(
    private val secureStore: SecureStoreContract,
    private val api: AlriNorApi,
    private val deviceInfo: DeviceInfo = DeviceInfo(),
) : Authenticator {
    /**
     * Synchronized so that concurrent challenges refresh one at a time. Later callers then reach
     * the token-mismatch check with the new token.
     */
    @Synchronized
    override fun authenticate(route: Route?, response: Response): Request? {
        // The count covers this response plus all earlier ones, so a second challenge on the same
        // call gives up instead of looping.
        if (responseCount(response) > 1) return null

        // Another request already refreshed the token: retry with the stored one.
        val currentAccessToken = secureStore.readAccessToken()
        val requestToken = response.request.header("Authorization")?.removePrefix("Bearer ")
        if (requestToken != null && currentAccessToken != null && requestToken != currentAccessToken) {
            return response.request.newBuilder()
                .header("Authorization", "Bearer $currentAccessToken")
                .build()
        }

        val refreshToken = secureStore.readRefreshToken() ?: return null
        return runBlocking {
            try {
                val refreshed = api.refresh(
                    RefreshRequest(
                        refreshToken,
                        secureStore.getOrCreateDeviceId(),
                        deviceInfo.platform,
                        deviceInfo.model,
                        deviceInfo.osVersion,
                        deviceInfo.appVersion,
                        hardwareId = secureStore.readHardwareId(),
                    ),
                )
                // The user id is kept unchanged.
                secureStore.saveTokens(refreshed.accessToken, refreshed.refreshToken, secureStore.readUserId())
                response.request.newBuilder()
                    .header("Authorization", "Bearer ${refreshed.accessToken}")
                    .build()
            } catch (e: Throwable) {
                // Only a 401 from the refresh call clears the stored tokens. Other failures keep
                // the tokens and give up only on this retry.
                if (e is HttpException && e.code() == 401) {
                    secureStore.clearTokens()
                }
                null
            }
        }
    }

    private fun responseCount(response: Response): Int {
        var count = 1
        var prior = response.priorResponse
        while (prior != null) {
            count += 1
            prior = prior.priorResponse
        }
        return count
    }
}
