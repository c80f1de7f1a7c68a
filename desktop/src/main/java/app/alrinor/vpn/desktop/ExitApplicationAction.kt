/*
 * Wraps an ApplicationScope as a no-argument function that exits the application when invoked.
 */
package app.alrinor.vpn.desktop

import androidx.compose.ui.window.ApplicationScope

/** Quits the application. */
private class ExitApplicationAction(private val receiver: ApplicationScope) : () -> Unit {
    override fun invoke() {
        receiver.exitApplication()
    }
}
