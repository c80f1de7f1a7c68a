/*
 * Opens a URL for a primary action by delegating to openUrl.
 */
package app.alrinor.vpn.desktop.ui

internal suspend fun openUrlForPrimaryAction(url: String) {
    openUrl(url)
}
