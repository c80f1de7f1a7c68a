package app.alrinor.vpn.ads

import app.alrinor.vpn.api.AlriNorApi
import app.alrinor.vpn.api.dto.AdRewardRequest

/**
 * Server-authoritative reward claim.
 *
 * The request id is posted to the backend; the reward counts as granted only when the
 * call succeeds and the response body reports it as granted.
 */
class AdRewardRepository(private val api: AlriNorApi) : AdRewardGateway {

    override suspend fun grantReward(requestId: String): Boolean {
        val response = api.grantAdReward(AdRewardRequest(requestId))
        // A non-2xx status or a missing body counts as not granted. Exceptions thrown by the API
        // call are not caught here.
        return response.isSuccessful && response.body()?.granted == true
    }
}
