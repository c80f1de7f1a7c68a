package app.alrinor.vpn.desktop.ui

/** Loading flag and last error of the authentication UI. */
data class AuthUiState(val loading: Boolean = false, val error: AuthError? = null)
