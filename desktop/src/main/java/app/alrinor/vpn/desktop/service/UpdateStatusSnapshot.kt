/*
 * Holds the update state that UpdateControl.status() reports; progress defaults to null.
 */
package app.alrinor.vpn.desktop.service

data class UpdateStatusSnapshot(
    val state: String,
    val versionName: String?,
    val autoUpdate: Boolean,
    val progress: Float? = null,
)
