package app.alrinor.vpn.ui

/**
 * installed is null, never 0, when there are no apps or face is INACTIVE.
 */
data class HomeSplitCard(
    val face: SplitCardFace,
    val selected: Int,
    /** Число установленных приложений; null, если их нет или split неактивен. */
    val installed: Int?,
)
