/*
 * Holds a nullable active session plus optional device count and allowance.
 */
package app.alrinor.vpn.vpn

import app.alrinor.vpn.api.dto.ActiveSession

data class ActiveSessionState(
    val session: ActiveSession?,
    val activeDevices: Int? = null,
    val allowance: Int? = null,
)
