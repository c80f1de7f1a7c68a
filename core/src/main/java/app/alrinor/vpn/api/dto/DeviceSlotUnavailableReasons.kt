/*
 * Integer codes, 0 through 2, for device slot unavailability reasons.
 */
package app.alrinor.vpn.api.dto

object DeviceSlotUnavailableReasons {
    const val NONE = 0
    const val NO_SUBSCRIPTION = 1
    const val BELOW_MINIMUM_PRICE = 2
}
