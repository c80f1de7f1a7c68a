package app.alrinor.vpn.ui

/** Проверка выхода в сеть через egress-пробу. */
internal suspend fun MainViewModel.hasEgress(): Boolean =
    dependencies.egressProbe.hasEgress()
