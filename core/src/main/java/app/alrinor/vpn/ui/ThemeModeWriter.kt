/*
 * Every invocation saves the same mode captured at construction through the view model's
 * preferences.
 */
package app.alrinor.vpn.ui

/**
 * Persists a theme-mode choice.
 */
class ThemeModeWriter internal constructor(private val viewModel: MainViewModel, private val mode: ThemeMode) {
    suspend operator fun invoke() {
        viewModel.dependencies.preferences.setThemeMode(mode)
    }
}
