package app.alrinor.vpn.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope

/** Captures the AWT frame so we can raise it later (see [raiseWindow]). */
private fun syncFrameWindow(windowScope: FrameWindowScope, frame: MutableState<ComposeWindow?>) {
    // raiseWindow returns early while this is null, so nothing is raised before this runs.
    frame.value = windowScope.window
}
