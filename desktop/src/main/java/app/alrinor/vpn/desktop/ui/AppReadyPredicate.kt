package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.UiState

/**
 * True once the state is logged in, requires sign-in, or carries an error.
 */
internal fun isAppReady(state: UiState): Boolean =
    state.isLoggedIn || state.signInRequired || state.error != null
