/*
 * Asks the view model's update repository to check for an update and returns its AppManifest
 * unchanged.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.update.AppManifest

internal class MainViewModelCheckForUpdateManifest(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): AppManifest = viewModel.dependencies.updateRepository.checkForUpdate()
}
