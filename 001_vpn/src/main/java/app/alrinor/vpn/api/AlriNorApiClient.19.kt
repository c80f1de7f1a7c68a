package app.alrinor.vpn.api

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

/**
 * base is joined to the path with no separator, so it must end with a slash.
 */
class AlriNorApiClient(
    private val httpClient: HttpClient,
    private val base: String,
) : AlriNorApi {

    // Uploads a gzipped diagnostics log as multipart form data and turns the
    // server reply into an ApiResponse.
    override suspend fun sendDiagnostics(
        header: String,
        fileName: String,
        gzippedLog: ByteArray,
    ): ApiResponse<Unit> = unitApiResponse(
        httpClient.submitFormWithBinaryData(
            url = base + "api/v1/support/diagnostics",
            formData = formData {
                append("text", header)
                // The bytes are sent as given and are never compressed here, so callers must pass
                // data that is already gzipped.
                append("file", gzippedLog, Headers.build {
                    append(HttpHeaders.ContentType, "application/gzip")
                    // fileName is wrapped in double quotes, so it must not contain a quote.
                    append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                })
            },
        ),
    )

}
