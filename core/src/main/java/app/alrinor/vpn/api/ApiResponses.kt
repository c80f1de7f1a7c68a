/*
 * Unwraps a response body or throws IllegalStateException naming the server's error code.
 */
package app.alrinor.vpn.api

fun <T> ApiResponse<T>.bodyOrErrorCode(): T =
    if (isSuccessful) {
        body ?: throw IllegalStateException("empty_response")
    } else {
        // With no readable error field, a 403 throws http_403.
        throw IllegalStateException(apiErrorCodeIn(errorBody.orEmpty()) ?: "http_$code")
    }
