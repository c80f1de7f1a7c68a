/*
 * Returns the launchable apps as listed by the view model's installed-apps dependency.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.split.InstalledApp

internal class MainViewModelLoadInstalledApps(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): List<InstalledApp> = viewModel.dependencies.installedApps.launchableApps()
}
