package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Уведомление для клиента.
 *
 * Поля локализованы (`title_ru/en`, `body_ru/en`).
 * [linkUrl] — необязательная ссылка.
 */
@Serializable
data class AppNoticeDto(
    val id: String,
    @SerialName("title_ru") val titleRu: String? = null,
    @SerialName("title_en") val titleEn: String? = null,
    @SerialName("body_ru") val bodyRu: String? = null,
    @SerialName("body_en") val bodyEn: String? = null,
    @SerialName("link_url") val linkUrl: String? = null,
)
