package app.alrinor.vpn.desktop.split

import app.alrinor.vpn.split.InstalledApp
import app.alrinor.vpn.split.InstalledAppsProvider

/**
 * Заглушка десктопного провайдера: установленных «приложений» в Android-смысле нет, поэтому
 * список пуст, а [retainInstalled] не удаляет ничего.
 */
class NoopInstalledAppsProvider : InstalledAppsProvider {
    /**
     * Always empty on desktop; saved package sets survive because retainInstalled returns its
     * input unchanged.
     */
    override suspend fun launchableApps(): List<InstalledApp> = emptyList()

    /** Вернуть все пакеты как «установленные». */
    override suspend fun retainInstalled(packages: Set<String>): Set<String> = packages
}
