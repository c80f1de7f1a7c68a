package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ServerItem

/** Загрузка каталога серверов; ошибка возвращается в [Result]. */
internal suspend fun MainViewModel.fetchServersResult(): Result<List<ServerItem>> =
    runCatching { dependencies.vpnRepository.servers() }
