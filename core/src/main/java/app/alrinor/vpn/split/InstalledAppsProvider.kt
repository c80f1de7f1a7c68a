package app.alrinor.vpn.split

/**
 * Seam for reading the device's installed launchable apps.
 */
interface InstalledAppsProvider {

    /** User-facing apps that can be launched. */
    suspend fun launchableApps(): List<InstalledApp>

    /**
     * Of [packages], only those still installed.
     */
    suspend fun retainInstalled(packages: Set<String>): Set<String>
}
