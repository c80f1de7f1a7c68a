/*
 * Returns the device list exactly as the device repository gives it.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.MyDeviceItem

internal suspend fun MainViewModel.fetchDevices(): List<MyDeviceItem> = dependencies.deviceRepository.devices()
