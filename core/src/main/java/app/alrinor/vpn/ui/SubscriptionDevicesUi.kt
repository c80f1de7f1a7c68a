package app.alrinor.vpn.ui

/**
 * A null count or price means unknown, distinct from zero.
 */
data class SubscriptionDevicesUi(
    // Сколько устройств активно; null, если неизвестно
    val active: Int?,
    // Сколько устройств разрешено
    val allowance: Int,
    // Разбивка по устройствам; null, если её нет
    val breakdown: DeviceBreakdown?,
    // Цена слота на экране; null, если неизвестна
    val slotPriceRub: Double?
)
