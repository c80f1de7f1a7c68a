package app.alrinor.vpn.ui

/**
 * Разбивка лимита устройств на устройства тарифа и докупленные слоты.
 */
data class DeviceBreakdown(val planDevices: Int, val extraSlots: Int)
