package app.alrinor.vpn.auth

/**
 * The signed-in user's profile. [tier] 1 means premium.
 */
data class UserProfile(
    val userId: String,
    val tier: Int,
    val planId: String?,
    val email: String? = null,
    val emailVerified: Boolean = false,
    val hasPassword: Boolean = false,
) {
    /**
     * Computed at construction; any tier other than exactly 1 is non-premium.
     */
    val isPremium: Boolean = tier == 1
}
