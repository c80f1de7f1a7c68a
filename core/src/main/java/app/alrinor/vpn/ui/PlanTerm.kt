package app.alrinor.vpn.ui

/** A device count paired with a term length in months. */
data class PlanTerm(
    val devices: Int,
    val months: Int,
)
