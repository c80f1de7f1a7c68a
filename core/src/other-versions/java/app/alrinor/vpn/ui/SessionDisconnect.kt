package app.alrinor.vpn.ui

/** Отключение сессии на бекенде; ошибка возвращается в [Result]. */
internal suspend fun MainViewModel.disconnectSession(sessionId: String): Result<Boolean> =
    runCatching { dependencies.vpnRepository.disconnect(sessionId) }
