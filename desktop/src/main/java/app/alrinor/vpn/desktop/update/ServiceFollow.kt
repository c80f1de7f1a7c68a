package app.alrinor.vpn.desktop.update

/**
 * Outcome of handing the service over after an install.
 */
enum class ServiceFollow {
    HANDED_OVER,
    FAILED,
    NOTHING_TO_DO;
}
