package app.alrinor.vpn.update

/**
 * One update snapshot: the update decision plus overall service (maintenance) status.
 */
data class AppManifest(
    val update: UpdateStatus,
    val maintenance: MaintenanceInfo,
)
