package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.RevokeDeviceResponse

/**
 * Revokes the device with the given row id through the device repository.
 */
class DeviceRevoker internal constructor(private val viewModel: MainViewModel, private val rowId: String) {
    /**
     * Errors from the repository reach the caller; rowId is passed through unchecked.
     */
    suspend operator fun invoke(): RevokeDeviceResponse =
        viewModel.dependencies.deviceRepository.revoke(rowId)
}
