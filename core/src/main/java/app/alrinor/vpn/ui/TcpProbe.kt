package app.alrinor.vpn.ui

/**
 * TCP до [endpoint] с таймаутом 2500 мс; ошибка самой пробы даёт `null`.
 */
internal suspend fun tcpProbe(model: MainViewModel, endpoint: String): Boolean? = runCatching {
    // A thrown error becomes null, kept apart from an unreachable false.
    model.dependencies.endpointProbe.tcpReachable(
        endpoint,
        2500L,
    )
}.getOrNull()
