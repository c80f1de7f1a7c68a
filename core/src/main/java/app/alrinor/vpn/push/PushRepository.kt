package app.alrinor.vpn.push

import app.alrinor.vpn.api.AlriNorApi
import app.alrinor.vpn.api.dto.PushTokenRequest
import app.alrinor.vpn.storage.SecureStoreContract

/**
 * Registers and deletes the device's push token with the backend.
 * Both are silent no-ops without a signed-in access token; registration also skips a blank
 * push token.
 */
class PushRepository(
    private val api: AlriNorApi,
    private val secureStore: SecureStoreContract,
    private val platform: String = "android",
    private val language: () -> String? = { null },
) : PushGateway {
    override suspend fun register(token: String) {
        // Returns without any API call for a blank token or a signed-out session, so the caller
        // sees no error.
        if (token.isBlank() || secureStore.readAccessToken().isNullOrBlank()) return
        api.registerPushToken(PushTokenRequest(token = token, platform = platform, language = language()))
    }

    override suspend fun delete(token: String?) {
        // Signed-out deletion is skipped silently; a null token is passed to the API unchanged.
        if (secureStore.readAccessToken().isNullOrBlank()) return
        api.deletePushToken(platform = platform, token = token)
    }
}
