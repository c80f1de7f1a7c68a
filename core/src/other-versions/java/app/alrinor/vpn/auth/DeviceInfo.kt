/*
 * Describes a device by platform code, model, OS and app version; every field may be null.
 */
package app.alrinor.vpn.auth

data class DeviceInfo(
    val platform: Int? = null,
    val model: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
) {
    companion object {
        const val PLATFORM_ANDROID = 1
        const val PLATFORM_WINDOWS = 3
    }
}
