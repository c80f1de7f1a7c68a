/*
 * Before a new sign-in, reads the stored session id and probes both tunnel controllers, then
 * disconnects the server session on the io dispatcher, stops both tunnels and clears stored
 * session data. consumeTunnelWasUp reads the flag this sets.
 */
package app.alrinor.vpn.auth

import app.alrinor.vpn.platform.ioDispatcher
import app.alrinor.vpn.storage.SecureStoreContract
import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.vpn.VpnGateway

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Closes the current session and stops the tunnels before a new sign-in, and
 * remembers whether there was anything to close until it is consumed.
 */
public class DefaultSignInSessionCloser(
    private val vpn: VpnGateway,
    private val secureStore: SecureStoreContract,
    private val awgTunnelController: TunnelController,
    private val xrayTunnelController: TunnelController,
    private val io: CoroutineDispatcher = ioDispatcher,
) : SignInSessionCloser {

    @Volatile
    private var tunnelWasUp = false

    override suspend fun closeBeforeSignIn() {
        val sessionId = secureStore.readSessionId()
        // A controller whose isActive throws counts as inactive, so a failing probe cannot block
        // the close.
        val tunnelUp =
            runCatching { awgTunnelController.isActive() }.getOrDefault(false) ||
                runCatching { xrayTunnelController.isActive() }.getOrDefault(false)
        // Nothing to close, so the flag is reset and an earlier true does not carry over to this
        // sign-in.
        if (sessionId == null && !tunnelUp) {
            tunnelWasUp = false
            return
        }
        tunnelWasUp = true

        // Each step is wrapped separately, so one failure does not skip the remaining stops.
        withContext(io) {
            if (sessionId != null) runCatching { vpn.disconnect(sessionId) }
            runCatching { awgTunnelController.stop() }
            runCatching { xrayTunnelController.stop() }
        }
        secureStore.clearSession()
    }

    /**
     * The flag is read and then reset, so a second call returns false until the next close sets it
     * again.
     */
    override fun consumeTunnelWasUp(): Boolean {
        val result = tunnelWasUp
        tunnelWasUp = false
        return result
    }
}
