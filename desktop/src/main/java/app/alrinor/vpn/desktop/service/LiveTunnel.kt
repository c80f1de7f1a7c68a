package app.alrinor.vpn.desktop.service

/**
 * A running tunnel as the service reports it: its protocol and its traffic
 * byte count, if known.
 */
data class LiveTunnel(val protocol: String, val trafficBytes: Long?)
