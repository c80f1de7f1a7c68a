package app.alrinor.vpn.desktop.service

/** Background-update controls handed to the control server. */
interface UpdateControl {
    /**
     * The snapshot's fields are all vals, so a fresh status() call is needed to see changes.
     */
    fun status(): UpdateStatusSnapshot
    fun requestCheck(installNow: Boolean)
    fun setAutoUpdate(enabled: Boolean)
}
