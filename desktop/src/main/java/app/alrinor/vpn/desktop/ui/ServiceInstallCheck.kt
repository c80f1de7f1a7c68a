/*
 * Suspends while ServiceInstaller ensures the service is installed, then returns its outcome.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.desktop.service.ServiceInstaller

internal suspend fun ensureServiceInstalled(): ServiceInstaller.Outcome =
    ServiceInstaller.ensureInstalled()
