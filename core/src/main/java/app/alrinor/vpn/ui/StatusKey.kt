/*
 * Lists the typed status-line keys, spanning startup, network, connection, account and payment
 * states.
 */
package app.alrinor.vpn.ui

// Типизированный ключ строки статуса.
enum class StatusKey {
    STARTING, LOADING, REFRESH_FAILED, NETWORK_UNAVAILABLE, NETWORK_RESTRICTED,
    READY, CONNECTING, AD_OPENING, AD_CONFIRMING, TUNNEL_STARTING, CONNECTED, CONNECT_FAILED,
    DISCONNECTING, DISCONNECTED, LOGGING_OUT, DELETING_ACCOUNT,
    /**
     * Payment and trial outcomes share this one enum with the connection states.
     */
    OPENING_PREMIUM, RETURN_AFTER_PAYMENT, PAYMENT_PENDING, PAYMENT_DONE, TRIAL_STARTED,
    PROTOCOL_FALLBACK, SESSION_ENDED,
}
