package app.alrinor.vpn.ui

/**
 * Records the time at which the battery prompt was shown.
 */
internal class BatteryPromptWriter(private val viewModel: MainViewModel, private val now: Long) {
    /**
     * The timestamp is fixed at construction, so every call writes that same value.
     */
    suspend operator fun invoke() {
        viewModel.dependencies.preferences.setBatteryPromptShownAt(now)
    }
}
