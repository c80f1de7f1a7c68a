/*
 * Holds the update manifest that kotlinx.serialization decodes from JSON, mapping each snake_case
 * key onto a camelCase property through SerialName, and nests an AppNoticeDto under the notice
 * key.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The first six properties have no defaults, so decoding fails if any of those keys is missing;
 * the others fall back to their defaults, so a payload without service_status gives serviceStatus
 * 1.
 */
@Serializable
data class UpdateManifestResponse(
    @SerialName("latest_version_code") val latestVersionCode: Int,
    @SerialName("latest_version_name") val latestVersionName: String,
    @SerialName("min_supported_version_code") val minSupportedVersionCode: Int,
    @SerialName("apk_url") val apkUrl: String,
    @SerialName("apk_sha256") val apkSha256: String,
    @SerialName("signing_cert_sha256") val signingCertSha256: String,
    @SerialName("changelog") val changelog: String?,
    @SerialName("force_update") val forceUpdate: Boolean = false,
    @SerialName("play_channel_active") val playChannelActive: Boolean = true,
    @SerialName("direct_install_url") val directInstallUrl: String? = null,
    @SerialName("service_status") val serviceStatus: Int = 1,
    @SerialName("block_connect") val blockConnect: Boolean = false,
    @SerialName("status_message_ru") val statusMessageRu: String? = null,
    @SerialName("status_message_en") val statusMessageEn: String? = null,
    @SerialName("status_eta") val statusEta: String? = null,
    @SerialName("status_info_url") val statusInfoUrl: String? = null,
    @SerialName("notice") val notice: AppNoticeDto? = null,
)
