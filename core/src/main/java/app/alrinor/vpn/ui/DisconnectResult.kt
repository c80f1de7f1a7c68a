/*
 * Calls repository disconnect; any thrown exception becomes a failed Result.
 */
package app.alrinor.vpn.ui

suspend fun disconnectResult(model: MainViewModel, token: String): Result<Boolean> =
    runCatching { model.dependencies.vpnRepository.disconnect(token) }
