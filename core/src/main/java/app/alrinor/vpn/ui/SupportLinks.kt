package app.alrinor.vpn.ui

/** User-facing support contact targets. */
object SupportLinks {
    /** Telegram support bot. */
    const val SupportBot = "https://t.me/ExampleHelpdesk"

    /** Support mailbox as a `mailto:` URI. */
    const val SupportEmail = "mailto:help@vendor.example"
}
