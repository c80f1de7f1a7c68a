package app.alrinor.vpn.desktop.push

import app.alrinor.vpn.push.PushTokenProvider

// No-op provider: always reports an empty token.
class DesktopPushProvider : PushTokenProvider {
    /**
     * Returns at once without suspending, so callers never wait here.
     */
    override suspend fun currentToken(): String = ""
}
