/*
 * Delegates to openUrl, exactly as openUrlForPrimaryAction does.
 */
package app.alrinor.vpn.desktop.ui

internal suspend fun openUrlForSecondaryAction(url: String) {
    openUrl(url)
}
