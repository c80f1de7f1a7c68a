package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.desktop.service.KillSwitchSetting
import app.alrinor.vpn.ui.MainViewModel
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Puts [text] on the system clipboard (best-effort; failures are ignored). */
private fun copyToClipboard(text: String) {
    runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }
}

/**
 * `tg://` deep link for [url] when it names a `t.me/<username>` channel, else `null`.
 */
private fun telegramDeepLink(url: String): String? {
    val u = url.substringAfter("t.me/", "").trim('/')
    return if (u.isNotEmpty() && u.all { it.isLetterOrDigit() || it == '_' }) "tg://resolve?domain=$u" else null
}

/**
 * Opens the Telegram channel through the [appUrl] deep link via the OS, and if that is missing or
 * unhandled falls back to [url] in the browser.
 */
private suspend fun openTelegram(url: String, appUrl: String?) {
    if (appUrl == null || !openAppScheme(appUrl)) openUrl(url)
}

/**
 * Fires [appUrl] via the OS URI handler; returns whether it was handed off (exit 0). The platform's
 * handler (`cmd /c start` / `open` / `xdg-open`) gets the URI as a plain argument.
 */
private suspend fun openAppScheme(appUrl: String): Boolean = withContext(Dispatchers.IO) {
    val os = System.getProperty("os.name").orEmpty().lowercase()
    // cmd's start reads its first quoted argument as the window title, so a title slot comes
    // before the URI.
    val cmd = when {
        "win" in os -> listOf("cmd", "/c", "start", "", appUrl)
        "mac" in os -> listOf("open", appUrl)
        else -> listOf("xdg-open", appUrl)
    }
    runCatching {
        // waitFor blocks until the handler exits. A launch error or non-zero exit returns false,
        // which triggers the browser fallback.
        ProcessBuilder(cmd).start().waitFor() == 0
    }.getOrDefault(false)
}

/**
 * User-initiated disconnect: releases the kill switch first, then disconnects the tunnel.
 */
suspend fun userDisconnect(killSwitch: KillSwitchSetting, viewModel: MainViewModel) {
    killSwitch.release()
    viewModel.disconnect()
}

/** Opens [url] in the default handler (browser / mail client). Best-effort on a headless JVM. */
suspend fun openUrl(url: String) {
    runCatching {
        withContext(Dispatchers.IO) {
            if (!Desktop.isDesktopSupported()) return@withContext
            val desktop = Desktop.getDesktop()
            // A malformed url throws here; runCatching swallows it and nothing opens.
            val uri = URI(url)
            if (url.startsWith("mailto:", ignoreCase = true) && desktop.isSupported(Desktop.Action.MAIL)) {
                desktop.mail(uri)
            } else if (desktop.isSupported(Desktop.Action.BROWSE)) {
                desktop.browse(uri)
            }
        }
    }
}
