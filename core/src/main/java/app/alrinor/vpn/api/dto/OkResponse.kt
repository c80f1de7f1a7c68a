package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ-подтверждение с единственным флагом ok.
 */
@Serializable
data class OkResponse(@SerialName("ok") val ok: Boolean)
