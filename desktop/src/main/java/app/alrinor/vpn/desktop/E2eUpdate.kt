package app.alrinor.vpn.desktop

import app.alrinor.vpn.desktop.di.DesktopAppContainer
import app.alrinor.vpn.desktop.update.WindowsMsiInstaller
import app.alrinor.vpn.update.UpdateStatus
import kotlinx.coroutines.runBlocking

/**
 * End-to-end check of the desktop auto-update flow: checks for an update, downloads the offered
 * installer through [WindowsMsiInstaller] and, instead of launching it, reports where it would go
 * and invokes a stub. Progress and the outcome are printed to stdout.
 */
internal object E2eUpdate {
    fun run() {
        runBlocking {
            val c = DesktopAppContainer()
            println("E2E_UPDATE base=${System.getenv("ALRINOR_API_BASE_URL") ?: "prod"}")
            // A null update means the manifest offered nothing, which is reported apart from
            // UpToDate.
            when (val status = c.updateRepository.checkForUpdate().update) {
                is UpdateStatus.SelfInstall -> {
                    println("E2E_UPDATE_AVAILABLE code=${status.meta.versionCode} name=${status.meta.versionName} url=${status.meta.apkUrl}")
                    println("E2E_UPDATE_EXPECT_SHA=${status.meta.apkSha256}")
                    // Both launch hooks only print, so the download runs for real but nothing is
                    // started.
                    val installer = WindowsMsiInstaller(
                        httpClient = c.updateHttpClient,
                        launcher = { msi -> println("E2E_UPDATE_WOULD_LAUNCH=${msi.absolutePath} (${msi.length()}B)") }, // stub: reports instead of launching
                        onInstallLaunched = { println("E2E_UPDATE_LAUNCH_HOOK_FIRED") },
                    )
                    // Starts at -1 so the first line prints once progress reaches 9%; after that
                    // each line needs 10 points more, e.g. 12% and then the next at 22% or above.
                    var lastPct = -1
                    val outcome = installer.downloadAndInstall(status.meta) { p ->
                        val pct = (p * 100).toInt(); if (pct >= lastPct + 10) { lastPct = pct; println("E2E_UPDATE_DOWNLOAD=$pct%") }
                    }
                    println("E2E_UPDATE_OUTCOME=$outcome")
                }
                is UpdateStatus.OpenExternal -> println("E2E_UPDATE_OPEN_EXTERNAL url=${status.url} code=${status.versionCode}")
                UpdateStatus.UpToDate -> println("E2E_UPDATE_UP_TO_DATE (current >= latest)")
                null -> println("E2E_UPDATE_NONE (no update in manifest)")
            }
        }
    }
}
