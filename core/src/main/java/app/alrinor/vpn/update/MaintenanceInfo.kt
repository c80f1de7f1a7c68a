/*
 * Models service status from the update manifest; levelOf maps the raw integer level, and NONE
 * means normal service with nothing blocked.
 */
package app.alrinor.vpn.update

/**
 * Overall service status and whether connecting is blocked.
 * Level: 2 degraded, 3 maintenance, anything else operational.
 */
data class MaintenanceInfo(
    val level: Level,
    val blockConnect: Boolean,
    val messageRu: String?,
    val messageEn: String?,
    @Suppress("unused") val eta: String?,
    @Suppress("unused") val infoUrl: String?,
) {
    enum class Level { OPERATIONAL, DEGRADED, MAINTENANCE }

    val isActive: Boolean get() = level != Level.OPERATIONAL

    companion object {
        val NONE = MaintenanceInfo(Level.OPERATIONAL, false, null, null, null, null)

        /**
         * Any code other than 2 or 3, such as 0 or 5, yields OPERATIONAL, so isActive is false.
         */
        fun levelOf(raw: Int): Level = when (raw) {
            2 -> Level.DEGRADED
            3 -> Level.MAINTENANCE
            else -> Level.OPERATIONAL
        }
    }
}
