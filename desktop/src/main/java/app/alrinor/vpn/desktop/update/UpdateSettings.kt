package app.alrinor.vpn.desktop.update

import kotlinx.serialization.Serializable

/** Updater preferences. */
@Serializable
data class UpdateSettings(
    /** Whether updates are handled automatically. */
    val autoUpdate: Boolean = true,
    /** The version code that was skipped; 0 when none. */
    val abandonedVersionCode: Int = 0,
)
