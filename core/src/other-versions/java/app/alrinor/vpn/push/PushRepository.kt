/*
 * Sends push token enrollment and removal to the API only while a non-blank access token is
 * stored; with none, each call returns without a request.
 */
package app.alrinor.vpn.push

import app.alrinor.vpn.api.AlriNorApi
import app.alrinor.vpn.api.dto.PushTokenRequest
import app.alrinor.vpn.storage.SecureStoreContract

/** Both calls need a session: without a stored access token they are skipped. */
class PushRepository(
    private val api: AlriNorApi,
    private val secureStore: SecureStoreContract,
) : PushGateway {

    override suspend fun register(token: String) {
        if (secureStore.readAccessToken().isNullOrBlank()) return
        api.registerPushToken(PushTokenRequest(token = token))
    }

    override suspend fun delete(token: String?) {
        if (secureStore.readAccessToken().isNullOrBlank()) return
        // A null token is forwarded to the API unchanged.
        api.deletePushToken(token = token)
    }
}
