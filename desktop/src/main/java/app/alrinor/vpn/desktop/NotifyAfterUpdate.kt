package app.alrinor.vpn.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

import app.alrinor.vpn.desktop.di.DesktopAppContainer
import app.alrinor.vpn.desktop.ui.Strings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The first time a newer version runs, sends a tray notification naming that version and, if the
 * local changelog has it, showing the start of it.
 */
internal suspend fun notifyAfterUpdate(container: DesktopAppContainer, trayState: TrayState, strings: Strings) {
    val current = DesktopBuildConfig.VERSION_CODE
    val last = container.preferences.lastRunVersionCode()
    if (last == current) return

    // Saved before the range check, so a first run or a downgrade is recorded too, and each
    // version notifies at most once.
    withContext(Dispatchers.IO) { saveLastRunVersion(container, current) }

    // Only notify when an older version was recorded before; 0 means none was.
    if (last !in 1..<current) return

    val changelog = withContext(Dispatchers.IO) { loadChangelog(container) }
    // The message is the changelog cut to its first 240 characters, or the generic body if there
    // is no changelog.
    trayState.sendNotification(
        Notification(
            title = strings.notifyUpdatedTitle(DesktopBuildConfig.VERSION_NAME),
            message = changelog?.take(240) ?: strings.notifyUpdatedBody,
            type = Notification.Type.Info,
        ),
    )
}
