package app.alrinor.vpn.devices

import app.alrinor.vpn.api.dto.MyDeviceItem
import app.alrinor.vpn.api.dto.RevokeDeviceResponse

/**
 * The device-management surface: lists the account's devices and revokes one.
 */
interface DeviceGateway {
    /** Lists the account's devices. */
    suspend fun devices(): List<MyDeviceItem>

    /** Revokes the device row [deviceRowId]; returns the revoke outcome. */
    suspend fun revoke(deviceRowId: String): RevokeDeviceResponse
}
