package app.alrinor.vpn.auth

/**
 * What the password row offers: resetting the password, setting one, or nothing.
 */
enum class PasswordRowAction { RESET, SET, NONE }
