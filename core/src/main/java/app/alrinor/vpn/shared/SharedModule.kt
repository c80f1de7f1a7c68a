package app.alrinor.vpn.shared

/**
 * Cross-platform module placeholder.
 */
object SharedModule {
    /**
     * Being const, the name is usable in annotations and inlined at use sites.
     */
    const val NAME: String = "alrinor-shared"
}
