/*
 * Tears down any existing VPN session before a new sign-in by calling vpn.disconnect for a stored
 * session id, stopping both tunnel controllers and clearing the stored session. It records whether
 * a session id or an active tunnel was found, and consumeTunnelWasUp returns that flag once and
 * then resets it.
 */
package app.alrinor.vpn.auth

import app.alrinor.vpn.storage.SecureStoreContract
import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.vpn.VpnGateway
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DefaultSignInSessionCloser(
    private val vpn: VpnGateway,
    private val secureStore: SecureStoreContract,
    private val awgTunnelController: TunnelController,
    private val xrayTunnelController: TunnelController,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : SignInSessionCloser {

    // Set by closeBeforeSignIn, read and reset once by consumeTunnelWasUp.
    @Volatile
    private var tunnelWasUp = false

    override suspend fun closeBeforeSignIn() {
        val sid = secureStore.readSessionId()
        // Best-effort: a failing isActive() counts as inactive.
        val tunnelActive =
            runCatching { awgTunnelController.isActive() }.getOrDefault(false) ||
                runCatching { xrayTunnelController.isActive() }.getOrDefault(false)
        // With no stored session id and neither tunnel active, nothing is closed, and the flag is
        // reset so that an earlier true is not reported.
        if (sid == null && !tunnelActive) {
            tunnelWasUp = false
            return
        }
        tunnelWasUp = true
        withContext(io) {
            // Server first, then local; failures are ignored so the tunnels are still stopped.
            if (sid != null) {
                runCatching { vpn.disconnect(sid) }
            }
            runCatching { awgTunnelController.stop() }
            runCatching { xrayTunnelController.stop() }
        }
        // Reached even if disconnect or stop failed, because those failures were caught above.
        secureStore.clearSession()
    }

    override fun consumeTunnelWasUp(): Boolean {
        val was = tunnelWasUp
        tunnelWasUp = false
        return was
    }
}
