package app.alrinor.vpn.ui

/**
 * A payment method offered in the app; [BOT] is the bot payment path.
 */
enum class PaymentChannel { SBP, CARD, BOT }
