/*
 * Integer codes for outcome reports by protocol, connection phase and result, with label mapping.
 */
package app.alrinor.vpn.vpn

object VpnReportCodes {
    const val PROTOCOL_AWG = 0
    const val PROTOCOL_XRAY = 1

    const val PHASE_CONNECT = 0
    const val PHASE_TUNNEL_START = 1
    const val PHASE_HANDSHAKE = 2
    const val PHASE_THROUGHPUT = 3

    const val OUTCOME_SUCCESS = 0
    const val OUTCOME_FAILURE = 1
    const val OUTCOME_STALL = 2
    const val OUTCOME_TIMEOUT = 3

    /**
     * Any label except exactly "xray" becomes AWG, so "XRAY" gives 0.
     */
    fun protocolCode(label: String): Int = if (label == "xray") PROTOCOL_XRAY else PROTOCOL_AWG

    fun protocolLabel(code: Int): String = if (code == PROTOCOL_XRAY) "xray" else "awg"
}
