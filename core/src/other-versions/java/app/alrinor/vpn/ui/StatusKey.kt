/*
 * Fixed set of status keys naming startup, network, connection, account and payment phases.
 */
package app.alrinor.vpn.ui

enum class StatusKey {
    /**
     * Declaration order sets each constant's ordinal.
     */
    STARTING,
    LOADING,
    REFRESH_FAILED,
    NETWORK_UNAVAILABLE,
    NETWORK_RESTRICTED,
    READY,
    CONNECTING,
    AD_OPENING,
    AD_CONFIRMING,
    CONNECTED,
    CONNECT_FAILED,
    DISCONNECTING,
    DISCONNECTED,
    LOGGING_OUT,
    DELETING_ACCOUNT,
    OPENING_PREMIUM,
    RETURN_AFTER_PAYMENT,
    PROTOCOL_FALLBACK,
    SESSION_ENDED,
}
