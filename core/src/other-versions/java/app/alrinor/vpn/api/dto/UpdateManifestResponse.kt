/*
 * Holds the update manifest the backend returns, mapping its snake_case JSON keys onto Kotlin
 * properties through Moshi @Json names; it carries data only.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * The first seven properties have no default, and changelog among them may be null. In a Kotlin
 * constructor call the rest can be left out: forceUpdate is then false, playChannelActive true,
 * serviceStatus 1, blockConnect false and the remaining fields null.
 */
data class UpdateManifestResponse(
    @Json(name = "latest_version_code") val latestVersionCode: Int,
    @Json(name = "latest_version_name") val latestVersionName: String,
    @Json(name = "min_supported_version_code") val minSupportedVersionCode: Int,
    @Json(name = "apk_url") val apkUrl: String,
    @Json(name = "apk_sha256") val apkSha256: String,
    @Json(name = "signing_cert_sha256") val signingCertSha256: String,
    @Json(name = "changelog") val changelog: String?,
    @Json(name = "force_update") val forceUpdate: Boolean = false,
    @Json(name = "play_channel_active") val playChannelActive: Boolean = true,
    @Json(name = "direct_install_url") val directInstallUrl: String? = null,
    @Json(name = "service_status") val serviceStatus: Int = 1,
    @Json(name = "block_connect") val blockConnect: Boolean = false,
    @Json(name = "status_message_ru") val statusMessageRu: String? = null,
    @Json(name = "status_message_en") val statusMessageEn: String? = null,
    @Json(name = "status_eta") val statusEta: String? = null,
    @Json(name = "status_info_url") val statusInfoUrl: String? = null,
)
