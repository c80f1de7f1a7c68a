package app.alrinor.vpn.desktop.tunnel

/** Result of a disarm: how many rules were removed and how many were left in place. */
data class DisarmResult(
    /** Rules that were removed. */
    val removed: Int,
    /** Rules that could not be removed. */
    val leftInPlace: Int,
) {
    /** True when no rule was left in place. */
    val ok: Boolean
        get() = leftInPlace == 0

    companion object {
        /**
         * Shared zero result; its ok is true because nothing was left in place.
         */
        val NOTHING_TO_DO = DisarmResult(removed = 0, leftInPlace = 0)
    }
}
