/*
 * Adapts an application scope into a zero-argument function that exits the application.
 */
package app.alrinor.vpn.desktop

import androidx.compose.ui.window.ApplicationScope

private class ExitApplicationFunction(
    private val receiver: ApplicationScope,
) : Function0<Unit> {
    override fun invoke() {
        receiver.exitApplication()
    }
}
