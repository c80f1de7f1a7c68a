package app.alrinor.vpn.auth

/**
 * isPremium sits outside the constructor, so equals and copy ignore it, but copy recomputes it
 * from tier.
 */
data class UserProfile(
    val userId: String,
    val tier: Int,
    val planId: String?,
    val email: String? = null,
) {
    // Tier 1 is the premium tier.
    val isPremium: Boolean = tier == 1
}
