package app.alrinor.vpn.desktop.ui

private val TELEGRAM_BOT_LINK = Regex("""https?://(?:t\.me|telegram\.me)/([A-Za-z0-9_]{1,64})\?start=([A-Za-z0-9_-]{1,128})""")

fun telegramAppUrl(botUrl: String): String? {
    // Must match the whole link; any extra query parameter returns null.
    val match = TELEGRAM_BOT_LINK.matchEntire(botUrl.trim()) ?: return null
    val (bot, payload) = match.destructured
    return "tg://resolve?domain=$bot&start=$payload"
}
