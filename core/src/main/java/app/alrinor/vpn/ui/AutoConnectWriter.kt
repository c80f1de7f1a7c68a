/*
 * Each call stores the enabled flag fixed at construction into the view model's preferences.
 */
package app.alrinor.vpn.ui

/** Persists the auto-connect choice. */
class AutoConnectWriter internal constructor(private val viewModel: MainViewModel, private val enabled: Boolean) {
    suspend operator fun invoke() {
        viewModel.dependencies.preferences.setAutoConnectEnabled(enabled)
    }
}
