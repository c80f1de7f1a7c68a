package app.alrinor.vpn.ui

import app.alrinor.vpn.tunnel.TunnelController

// Asks the running tunnel for a fresh handshake; a thrown error is captured
// in the returned result.
private fun findAwgPortResult(controller: TunnelController): Result<Boolean> =
    runCatching { controller.requestHandshake() }
