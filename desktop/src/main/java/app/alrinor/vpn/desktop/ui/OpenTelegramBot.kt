/*
 * Opens a fixed Telegram bot, passing its web URL alongside a deep link built from it.
 */
package app.alrinor.vpn.desktop.ui

internal suspend fun openTelegramBot() {
    val webUrl = "https://t.me/example_helper"
    openTelegram(webUrl, telegramDeepLink(webUrl))
}
