/*
 * Asks the backend to grant an ad reward and reduces the reply to a Boolean.
 */
package app.alrinor.vpn.ads

import app.alrinor.vpn.api.AlriNorApi
import app.alrinor.vpn.api.dto.AdRewardRequest

class AdRewardRepository(
    private val api: AlriNorApi,
) : AdRewardGateway {
    override suspend fun grantReward(requestId: String): Boolean {
        val response = api.grantAdReward(AdRewardRequest(requestId))
        // A non-2xx status, a null body or granted false all give false.
        return response.isSuccessful && response.body?.granted == true
    }
}
