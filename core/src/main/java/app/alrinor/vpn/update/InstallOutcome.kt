package app.alrinor.vpn.update

/**
 * Result of the self-install flow.
 */
sealed interface InstallOutcome {
    /** System installer UI launched. */
    data object Started : InstallOutcome

    /** The app needs the install-packages permission before a self-install can start. */
    data object NeedsInstallPermission : InstallOutcome

    /** The install flow failed with [reason]. */
    data class Failed(val reason: String) : InstallOutcome
}
