/*
 * Holds an available update plus install progress; only the update itself has no default.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.update.UpdateStatus

data class UpdateUiState(
    val available: UpdateStatus.Available,
    val installing: Boolean = false,
    val progress: Float = 0f,
    val error: ErrorKey? = null,
    val needsInstallPermission: Boolean = false,
)
