package app.alrinor.vpn.ui

/**
 * A notice shown in the UI, with an optional title and an optional link ([linkUrl]).
 */
data class NoticeUiState(
    val id: String,
    val title: String?,
    val body: String,
    val linkUrl: String?,
)
