package app.alrinor.vpn.auth

/**
 * The stored account session is no longer valid.
 */
class AccountSessionExpiredException : Exception("account_session_expired")
