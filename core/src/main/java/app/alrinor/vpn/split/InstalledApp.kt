package app.alrinor.vpn.split

/**
 * One installed package as the per-app split-tunnel UI sees it.
 *
 * `packageName` identifies the app; `label` is the user-facing name.
 */
data class InstalledApp(
    val packageName: String,
    val label: String,
)
