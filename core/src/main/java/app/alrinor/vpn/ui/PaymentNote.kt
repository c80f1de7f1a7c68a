package app.alrinor.vpn.ui

/** The contextual line shown above the payment buttons. */
enum class PaymentNote { SIGN_IN_FIRST, IN_APP, BOT_ONLY }
