package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.AppPlatform

/**
 * One presentable device row. [osLabel] already merges the platform display name with
 * the captured version, and doesn't repeat the name when the version already starts with it.
 */
data class DeviceRowUi(
    val id: String,
    val platform: AppPlatform?,
    val model: String?,
    val osLabel: String?,
    val isCurrent: Boolean,
    val hasActiveSession: Boolean,
    val lastSeenAt: String?,
    val revoke: RevokeAction,
)
