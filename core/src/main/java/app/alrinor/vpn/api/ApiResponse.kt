/*
 * Pairs an HTTP status with a parsed body or raw error text; only 2xx counts as success.
 */
package app.alrinor.vpn.api

class ApiResponse<T>
    internal constructor(
        val code: Int,
        val body: T?,
        val errorBody: String?,
    ) {
        val isSuccessful: Boolean get() = code in 200..299
    }
