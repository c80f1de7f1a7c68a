package app.alrinor.vpn.desktop.service

/** One row of the OS process table, as far as the service cleanup needs it. */
data class ProcessEntry(
    val pid: Long,
    val parentPid: Long?,
    val command: String?,
    val session: Int?,
)
