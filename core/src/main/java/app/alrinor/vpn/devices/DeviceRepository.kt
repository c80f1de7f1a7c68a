/*
 * Implements the device gateway by forwarding each call to the API client: listing unwraps the
 * returned device list, and revoking passes the raw response through bodyOrErrorCode.
 */
package app.alrinor.vpn.devices

import app.alrinor.vpn.api.AlriNorApi
import app.alrinor.vpn.api.bodyOrErrorCode
import app.alrinor.vpn.api.dto.MyDeviceItem
import app.alrinor.vpn.api.dto.RevokeDeviceResponse

/**
 * [app.alrinor.vpn.api.AlriNorApi]-backed [DeviceGateway] — exposes the API's
 * device request/response types directly.
 */
class DeviceRepository(
    private val api: AlriNorApi,
) : DeviceGateway {
    /**
     * Only the devices list of the myDevices response reaches callers.
     */
    override suspend fun devices(): List<MyDeviceItem> = api.myDevices().devices

    override suspend fun revoke(deviceRowId: String): RevokeDeviceResponse =
        api.revokeMyDevice(deviceRowId).bodyOrErrorCode()
}
