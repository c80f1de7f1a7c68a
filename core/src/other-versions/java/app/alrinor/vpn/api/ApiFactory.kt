package app.alrinor.vpn.api

import app.alrinor.vpn.auth.DeviceInfo
import app.alrinor.vpn.storage.SecureStoreContract
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit

class ApiFactory(
    private val baseUrl: String,
    private val secureStore: SecureStoreContract,
    private val isDebug: Boolean,
    // Optional certificate pins for the updater client: one for the API host (taken
    // from the base URL) and one for the release-asset host.
    // Empty pins => no pin is enforced for that host.
    private val updateApiPin: String = "",
    private val updateReleaseHost: String = "",
    private val updateReleasePin: String = "",
    // Device fields sent with the token refresh request alongside deviceId + hardwareId.
    private val deviceInfo: DeviceInfo = DeviceInfo(),
) {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    // Every client is restricted to HTTP/1.1.
    private val http1Only = listOf(Protocol.HTTP_1_1)

    // Dedicated minimal client for refresh to avoid circular dep with AuthAuthenticator.
    private val refreshClient = OkHttpClient.Builder()
        .protocols(http1Only)
        .addInterceptor(redactedLogging())
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    private val refreshApi = retrofit(refreshClient).create(AlriNorApi::class.java)
    /**
     * The authenticator refreshes through refreshApi. refreshClient has no authenticator, so a 401
     * from the refresh call cannot re-enter it.
     */
    private val authAuthenticator = AuthAuthenticator(secureStore, refreshApi, deviceInfo)

    /**
     * Interceptor order matters. The retry interceptor sits outside the bearer and device-id
     * interceptors, so each attempt re-reads the stored token. Logging comes last, so it sees the
     * added headers, with Authorization redacted.
     */
    private val okHttp = OkHttpClient.Builder()
        .protocols(http1Only)
        // bounded retry on idempotent reads (GET) on transient IO failure.
        .addInterceptor(retryIdempotentOnIoFailure())
        .addInterceptor(BearerTokenInterceptor(secureStore))
        .addInterceptor(DeviceIdInterceptor(secureStore))
        .authenticator(authAuthenticator)
        .addInterceptor(redactedLogging())
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    val api: AlriNorApi = retrofit(okHttp).create(AlriNorApi::class.java)

    // Updater client: no Authorization/DeviceId interceptor and no Authenticator,
    // with longer timeouts for downloads.
    private val updateClient: OkHttpClient = run {
        val builder = OkHttpClient.Builder().protocols(http1Only)
        // Pinning is enforced only when at least one pin was supplied.
        buildCertificatePinner()?.let { builder.certificatePinner(it) }
        builder
            .addInterceptor(redactedLogging())
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.MINUTES)
            .build()
    }
    val updateApi: UpdateApi = retrofit(updateClient).create(UpdateApi::class.java)
    /**
     * Raw downloads made with this client get the same pins and timeouts as updateApi.
     */
    val updateHttpClient: OkHttpClient = updateClient

    // Builds a [CertificatePinner] only for hosts whose pin is supplied; returns null
    // when no pin exists, leaving the client unpinned. Two hosts can be pinned: the
    // host of the base URL and the release-asset host.
    private fun buildCertificatePinner(): CertificatePinner? {
        val pinsByHost = CertificatePinner.Builder()
        var anyPin = false
        // A base URL that fails to parse, or has no host, yields null. The API-host pin is then
        // skipped rather than failing construction.
        val apiHost = runCatching { URI(baseUrl).host }.getOrNull()
        if (!apiHost.isNullOrBlank() && updateApiPin.isNotBlank()) {
            pinsByHost.add(apiHost, updateApiPin)
            anyPin = true
        }
        if (updateReleaseHost.isNotBlank() && updateReleasePin.isNotBlank()) {
            pinsByHost.add(updateReleaseHost, updateReleasePin)
            anyPin = true
        }
        return if (anyPin) pinsByHost.build() else null
    }

    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    private fun redactedLogging(): HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        redactHeader("Authorization")
        redactHeader("x-internal-key")
        // Release builds log nothing. BASIC logs only request and response lines, never headers or
        // bodies.
        level = if (isDebug) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
    }

    // Retries a GET up to [maxRetries] times when the transport fails.
    // Other methods are never retried here.
    private fun retryIdempotentOnIoFailure(maxRetries: Int = 2): okhttp3.Interceptor =
        okhttp3.Interceptor { chain ->
            val request = chain.request()
            var lastError: IOException? = null
            // With the default maxRetries = 2, a GET is attempted at most 3 times. Any other
            // method rethrows its first IOException. HTTP error responses are returned, not
            // retried.
            repeat(maxRetries + 1) { attempt ->
                try {
                    return@Interceptor chain.proceed(request)
                } catch (e: IOException) {
                    if (request.method != "GET") throw e
                    lastError = e
                    // fall through: retry while attempts remain
                }
            }
            throw lastError ?: IOException("request failed after retries")
        }
}
