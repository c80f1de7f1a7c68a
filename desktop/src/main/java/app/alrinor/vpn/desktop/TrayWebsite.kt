/*
 * Tray action that opens the site base URL through the shared opener.
 */
package app.alrinor.vpn.desktop

import app.alrinor.vpn.desktop.ui.SITE_BASE
import app.alrinor.vpn.desktop.ui.openUrl

private suspend fun trayWebsite() {
    openUrl(SITE_BASE)
}
