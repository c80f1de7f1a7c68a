package app.alrinor.vpn.ui

/** Term tiles to show, plus an optional downsell tile and device count. */
data class PlanLineup(
    val tiles: List<PlanTile>,
    val downsell: PlanTile?,
    val deviceCount: Int?,
) {
    /** Looks a plan up across both the term options and the downsell. */
    fun tile(planId: String?): PlanTile? {
        if (planId == null) return null
        // Term tiles are checked first, so they win over a downsell with the same id.
        return tiles.firstOrNull { it.plan.id == planId }
            ?: downsell?.takeIf { it.plan.id == planId }
    }
}
