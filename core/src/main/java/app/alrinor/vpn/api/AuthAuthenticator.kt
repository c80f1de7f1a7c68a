/*
 * Coalesces concurrent token refreshes so that only one refresh-token exchange runs at a time.
 * Each call to refresh passes through the mutex, which either joins the active exchange, returns a
 * token another caller already rotated, or starts a new exchange in the injected scope and records
 * it as inFlight. The await happens after the lock is released, so waiters don't hold the mutex
 * during the network call.
 */
package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.RefreshRequest
import app.alrinor.vpn.auth.DeviceInfo
import app.alrinor.vpn.platform.ioDispatcher
import app.alrinor.vpn.storage.SecureStoreContract
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AuthAuthenticator(
    private val secureStore: SecureStoreContract,
    private val api: AlriNorApi,
    private val deviceInfo: DeviceInfo = DeviceInfo(),
    refreshScope: CoroutineScope = CoroutineScope(SupervisorJob() + ioDispatcher),
) {
    private val mutex = Mutex()
    private val refreshScope = refreshScope
    private var inFlight: Deferred<String?>? = null

    suspend fun refresh(failedAccessToken: String?): String? {
        val refreshJob = mutex.withLock {
            // Joining the active job means several simultaneous failures lead to just one network
            // exchange.
            inFlight?.takeIf { it.isActive }?.let { return@withLock it }

            // Another caller already rotated the token; hand out the stored one.
            val currentAccessToken = secureStore.readAccessToken()
            if (failedAccessToken != null && currentAccessToken != null && currentAccessToken != failedAccessToken) {
                return currentAccessToken
            }

            val refreshToken = secureStore.readRefreshToken() ?: return null

            // The exchange runs in refreshScope, not in the caller's coroutine, so cancelling the
            // first caller does not cancel the exchange the others are waiting on.
            refreshScope.async {
                exchange(refreshToken)
            }.also { inFlight = it }
        }
        return refreshJob.await()
    }

    private suspend fun exchange(refreshToken: String): String? = try {
        val response = api.refresh(RefreshRequest(
            refreshToken,
            secureStore.getOrCreateDeviceId(),
            deviceInfo.platform?.wire,
            deviceInfo.model,
            deviceInfo.osVersion,
            deviceInfo.appVersion,
            secureStore.readHardwareId(),
        ))
        secureStore.saveTokens(response.accessToken, response.refreshToken, secureStore.readUserId())
        response.accessToken
    } catch (error: Throwable) {
        // Only a 401 wipes the stored tokens; any other failure keeps them, so a later call can
        // retry.
        if (error is ApiException && error.statusCode == 401) {
            secureStore.clearTokens()
        }
        null
    }
}
