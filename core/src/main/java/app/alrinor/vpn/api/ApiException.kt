/*
 * Holds a failed call's status, with message http_<status>, plus its raw body.
 */
package app.alrinor.vpn.api

class ApiException(
    val statusCode: Int,
    private val rawBody: String,
) : Exception("http_$statusCode") {
    fun apiErrorCode(): String? = apiErrorCodeIn(rawBody)
}
