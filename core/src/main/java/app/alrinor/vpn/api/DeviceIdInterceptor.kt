/*
 * Adds a device identifier header to each outgoing HTTP request, or passes the request through
 * unchanged when no identifier can be obtained.
 */
package app.alrinor.vpn.api

import app.alrinor.vpn.storage.SecureStoreContract
import okhttp3.Interceptor
import okhttp3.Response

class DeviceIdInterceptor(
    private val secureStore: SecureStoreContract
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Storage failures become null, so the call goes ahead without the header instead of
        // failing.
        val deviceId = runCatching { secureStore.getOrCreateDeviceId() }.getOrNull()
        val request = if (deviceId.isNullOrBlank()) {
            chain.request()
        } else {
            chain.request().newBuilder()
                .header(HEADER, deviceId)
                .build()
        }
        return chain.proceed(request)
    }

    private companion object {
        const val HEADER = "X-Device-Id"
    }
}
