/*
 * Adds the stored access token as a Bearer Authorization header to every outgoing request. The
 * token is read fresh on each call, so a newly saved token is used at once.
 */
package app.alrinor.vpn.api

import app.alrinor.vpn.storage.SecureStoreContract
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class BearerTokenInterceptor(private val secureStore: SecureStoreContract) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = secureStore.readAccessToken()
        // A null or blank token sends the request unchanged, with no Authorization header.
        val request = if (token.isNullOrBlank()) {
            chain.request()
        } else {
            chain.request().newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        }
        return chain.proceed(request)
    }
}
