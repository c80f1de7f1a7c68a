/*
 * Suspending call that applies a fixed Boolean to an optional AutoUpdateSetting; when the setting
 * is null, it does nothing.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.desktop.update.AutoUpdateSetting

private class SetAutoUpdateEnabled(
    private val autoUpdate: AutoUpdateSetting?,
    private val value: Boolean,
) {
    suspend operator fun invoke() {
        autoUpdate?.setEnabled(value)
    }
}
