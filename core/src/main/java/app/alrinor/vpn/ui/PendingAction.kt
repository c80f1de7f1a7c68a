package app.alrinor.vpn.ui

/** A trial or purchase action waiting to be carried out. */
enum class PendingAction { TRIAL, PAY_CARD, PAY_SBP, BUY_SLOT_CARD, BUY_SLOT_SBP }
