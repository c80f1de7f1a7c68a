package app.alrinor.vpn.api

import app.alrinor.vpn.auth.DeviceInfo
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.storage.SecureStoreContract
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor

class ApiFactory(
    private val baseUrl: String,
    private val secureStore: SecureStoreContract,
    private val isDebug: Boolean,
    private val deviceInfo: DeviceInfo = DeviceInfo(),
    private val certificatePins: Map<String, Set<String>> = ProductionCertificatePins.byHost,
    baseClient: OkHttpClient = OkHttpClient(),
) {
    // All raw clients below derive from this one routed copy of `baseClient`;
    // `newBuilder()` then adds only each client's own policy (protocol, cert
    // pin, logging, timeouts).
    private val routedClient: OkHttpClient = ApiFallbackDns.route(baseClient)

    /**
     * Shared by the API and refresh clients; the update client builds its own HTTP/1.1-only list.
     */
    private val http1Only = listOf(Protocol.HTTP_1_1)
    /**
     * Built once, so the API, refresh and update clients enforce the same pins.
     */
    private val certificatePinner = buildCertificatePinner(certificatePins)

    /**
     * Token refresh goes through this client, which has no auth plugin and no GET retry, so a
     * refresh never triggers another refresh. Its read timeout is longer than the main client's
     * (30s vs 12s).
     */
    internal val rawRefreshClient: OkHttpClient =
        routedClient
            .newBuilder()
            .protocols(http1Only)
            .certificatePinner(certificatePinner)
            .addInterceptor(pinFailureLogging)
            .addInterceptor(redactedLogging())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

    private val refreshHttpClient = HttpClient(OkHttp) { engine { preconfigured = rawRefreshClient } }
    private val refreshApi: AlriNorApi = AlriNorApiClient(refreshHttpClient, baseUrl)
    /**
     * Refreshes through `refreshApi`, never through `api`, which would route the refresh call back
     * into `alriNorAuth`.
     */
    private val authAuthenticator = AuthAuthenticator(secureStore, refreshApi, deviceInfo)

    // The read timeout is a per-read watchdog (no data within this window ->
    // give up), not an overall request deadline.
    internal val rawApiClient: OkHttpClient =
        routedClient
            .newBuilder()
            .protocols(http1Only)
            .certificatePinner(certificatePinner)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(pinFailureLogging)
            .addInterceptor(redactedLogging())
            .build()

    private val mainHttpClient =
        HttpClient(OkHttp) {
            engine { preconfigured = rawApiClient }
            // Installed before alriNorAuth.
            installIdempotentGetRetry()
            install(AlriNorAuth) {
                this.secureStore = this@ApiFactory.secureStore
                this.authAuthenticator = this@ApiFactory.authAuthenticator
            }
        }

    /**
     * Calls here pass through the idempotent GET retry and `alriNorAuth` installed above.
     */
    val api: AlriNorApi = AlriNorApiClient(mainHttpClient, baseUrl)

    /**
     * Returns a new interceptor on each call, so each client gets its own instance bound to
     * `isDebug`.
     */
    private fun redactedLogging(): HttpLoggingInterceptor =
        Companion.redactedLogging(isDebug)

    // Separate client for APK downloads - long-running streaming.
    internal val rawUpdateClient: OkHttpClient =
        buildUpdateClient(routedClient, certificatePinner, redactedLogging())
    /**
     * `updateHttpClient` is this same instance, so direct downloads share its pins and timeouts.
     */
    val updateApi: UpdateApi = UpdateApiClient(HttpClient(OkHttp) { engine { preconfigured = rawUpdateClient } }, baseUrl)
    val updateHttpClient: OkHttpClient = rawUpdateClient

    companion object {
        private const val TAG = "CertificatePinning"

        // Single redaction point. Debug -> BASIC (request line + status code,
        // no bodies); release -> NONE.
        fun redactedLogging(isDebug: Boolean): HttpLoggingInterceptor =
            HttpLoggingInterceptor()
                .apply {
                    // Redaction only shows if the level is raised to HEADERS or BODY; BASIC logs
                    // no headers.
                    redactHeader("Authorization")
                    redactHeader("x-internal-key")
                }
                .apply {
                    level = if (isDebug) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
                }

        fun buildUpdateClient(
            base: OkHttpClient,
            pinner: CertificatePinner,
            logging: Interceptor,
        ): OkHttpClient =
            base
                .newBuilder()
                .protocols(listOf(Protocol.HTTP_1_1))
                .certificatePinner(pinner)
                .addInterceptor(pinFailureLogging)
                .addInterceptor(logging)
                // Per-phase bounds: each only bounds one phase of talking to the peer.
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                // Hard wall-clock cap for the whole call, body included.
                .callTimeout(10, TimeUnit.MINUTES)
                .build()

        /**
         * Added before the logging interceptor on every client, so it sees pin failures from the
         * whole chain below it.
         */
        private val pinFailureLogging = Interceptor { chain ->
            try {
                chain.proceed(chain.request())
            } catch (e: SSLPeerUnverifiedException) {
                // Catch-and-rethrow, never a fallback or retry: the pin failure still
                // fails the request. Only the host is logged, not the URL.
                AppLog.w(TAG, "tls peer rejected for ${ chain.request().url.host }: ${ e.message?.replace('\n', ' ') }")
                throw e
            }
        }

        /**
         * Hosts missing from `pins`, or mapped to an empty set, are left unpinned; an empty map
         * pins nothing.
         */
        fun buildCertificatePinner(pins: Map<String, Set<String>>): CertificatePinner {
            val builder = CertificatePinner.Builder()
            pins.forEach { (host, hashes) ->
                if (hashes.isNotEmpty()) {
                    // Spreads the set into the builder's vararg pin list; every hash is registered
                    // for `host`.
                    builder.add(host, *hashes.toTypedArray())
                }
            }
            return builder.build()
        }
    }
}
