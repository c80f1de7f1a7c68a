package app.alrinor.vpn.update

/** The update status plus maintenance info, with an optional notice. */
data class AppManifest(
    val update: UpdateStatus,
    val maintenance: MaintenanceInfo,
    /** Informational notice; null = nothing to show right now. */
    val notice: AppNotice? = null,
)
