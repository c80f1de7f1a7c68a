package app.alrinor.vpn.ui

import kotlin.ranges.coerceAtLeast

/** The whole view the devices screen needs, built from the loaded sources. */
data class DevicesView(
    val rows: List<DeviceRowUi>,
    val activeCount: Int,
    val allowance: Int,
    val planDevices: Int,
    val extraSlots: Int,
    val meter: List<SlotCell>,
    val showLagHint: Boolean,
    val showSoloNote: Boolean,
) {
    /**
     * Clamped at zero, so a view built with more active devices than allowance never reports
     * negative free slots.
     */
    val freeCount: Int get() = (allowance - activeCount).coerceAtLeast(0)
}
