/*
 * Suspend hooks for arming and releasing a kill switch; each defaults to doing nothing or
 * returning false, so None needs no bodies.
 */
package app.alrinor.vpn.tunnel

interface KillSwitchGateway {

    suspend fun armForVerifiedSession() {}

    suspend fun releaseAfterFailedConnect() {}

    suspend fun releaseIfArmed(): Boolean = false

    suspend fun releaseForRebuild(): Boolean = false

    suspend fun openApiPathForRebuild(): Boolean = false

    suspend fun closeApiPath() {}

    suspend fun releaseForSignOut() {}

    object None : KillSwitchGateway
}
