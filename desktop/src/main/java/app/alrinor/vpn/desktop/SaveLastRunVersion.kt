package app.alrinor.vpn.desktop

import app.alrinor.vpn.desktop.di.DesktopAppContainer

/** Records [current] as the version that ran last. */
internal fun saveLastRunVersion(container: DesktopAppContainer, current: Int) {
    // notifyAfterUpdate calls this inside withContext(Dispatchers.IO).
    container.preferences.setLastRunVersionCode(current)
}
