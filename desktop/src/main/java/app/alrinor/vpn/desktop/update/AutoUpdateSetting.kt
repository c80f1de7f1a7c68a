package app.alrinor.vpn.desktop.update

import app.alrinor.vpn.desktop.service.TunnelControlClient
import app.alrinor.vpn.desktop.storage.FileDevicePreferences
import app.alrinor.vpn.logging.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * The user's "install new versions automatically" preference, on the desktop.
 *
 * The value is kept in the local preferences and handed on to the service.
 */
class AutoUpdateSetting(
    private val preferences: FileDevicePreferences,
    private val client: TunnelControlClient,
) {
    /** The stored preference. */
    val enabled: StateFlow<Boolean> = preferences.autoUpdateEnabled

    /** Remember the choice and tell the service. */
    suspend fun setEnabled(value: Boolean) {
        // Saved before the service is told, so the choice survives a service that is down or
        // refuses it.
        preferences.setAutoUpdateEnabled(value)
        syncToService()
    }

    /** Deliver the stored preference to the service. Best-effort, and safe to call repeatedly. */
    suspend fun syncToService() {
        // This sends enabled.value, the stored value at the time of the call, rather than a value
        // passed in.
        val answer = withContext(Dispatchers.IO) { client.updateSettings(enabled.value) }
        // Not an error to surface: the setting is already saved, so a refusal is only logged.
        if (!answer.ok) {
            AppLog.i(TAG, "service did not take the auto-update setting: ${answer.error}")
        }
    }

    private companion object {
        const val TAG = "AutoUpdateSetting"
    }
}
