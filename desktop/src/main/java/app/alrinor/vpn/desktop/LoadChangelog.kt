package app.alrinor.vpn.desktop

import app.alrinor.vpn.desktop.di.DesktopAppContainer

/** The local changelog of the running version, if there is one. */
internal suspend fun loadChangelog(container: DesktopAppContainer): String? = container.changelogOfThisVersion()
