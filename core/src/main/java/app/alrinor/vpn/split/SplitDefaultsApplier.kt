package app.alrinor.vpn.split

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.storage.DevicePreferencesStore
import kotlinx.coroutines.flow.first

/**
 * Applies the central default exclusions one time. [applyOnce] returns the newly
 * added packages so the caller can surface them in a notice.
 *
 * An install that already has split packages keeps them untouched and is only
 * marked as applied. Otherwise the defaults are intersected with the device's
 * visible apps ([InstalledAppsProvider]) before being stored.
 */
class SplitDefaultsApplier(
    private val preferences: DevicePreferencesStore,
    private val gateway: SplitDefaultsGateway,
    private val installedApps: InstalledAppsProvider,
) {
    /** Applies the defaults once and returns the newly added packages (empty when
     * nothing was appended, including when they were already applied). */
    suspend fun applyOnce(): Set<String> {
        // Once the marker is set, later calls never fetch or store anything.
        if (preferences.splitDefaultsApplied.first()) return emptySet()
        val existing = preferences.splitPackages.first()
        if (existing.isNotEmpty()) {
            // Existing selection is kept as is; only the marker is set.
            preferences.setSplitDefaultsApplied(true)
            return emptySet()
        }
        val defaults = gateway.defaultExclusions()
        if (defaults.isEmpty()) return emptySet() // Marker stays unset; retried next time.
        // An empty intersection still sets the marker below, so the defaults are not offered
        // again.
        val appended = installedApps.retainInstalled(defaults)
        // Overwrites rather than merges; this point is reached only when the stored selection was
        // empty.
        if (appended.isNotEmpty()) preferences.setSplitPackages(appended)
        preferences.setSplitDefaultsApplied(true)
        AppLog.i(TAG, "split defaults applied: ${appended.size} of ${defaults.size} installed")
        return appended
    }

    private companion object {
        const val TAG = "SplitDefaults"
    }
}
