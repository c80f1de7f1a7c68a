package app.alrinor.vpn.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.OkHttpClient

/**
 * Update-channel client with certificate pinning.
 *
 * It uses the shared API client factory for DNS fallback, certificate pinning
 * and redacted logging.
 */
class PinnedUpdateChannel(
    baseUrl: String,
    certificatePins: Map<String, Set<String>> = ProductionCertificatePins.byHost,
    baseClient: OkHttpClient = OkHttpClient(),
) {
    val httpClient: OkHttpClient = ApiFactory.buildUpdateClient(
        base = ApiFallbackDns.route(baseClient),
        pinner = ApiFactory.buildCertificatePinner(certificatePins),
        logging = ApiFactory.redactedLogging(false),
    )

    val api: UpdateApi = UpdateApiClient(
        httpClient = HttpClient(OkHttp) {
            // The Ktor engine reuses the pinned OkHttp client, so its pinning, DNS route and
            // logging apply to every UpdateApi call.
            engine { preconfigured = httpClient }
        },
        baseUrl = baseUrl,
    )
}
