/*
 * Turns one backend manifest fetch into an AppManifest holding an update decision and a
 * maintenance status. checkForUpdate makes a single api call and passes that same response to
 * resolveUpdate and resolveMaintenance. The update decision depends on the channel given at
 * construction: play with the Play flag off opens an external download, direct self-installs, and
 * any other value opens the Play listing.
 */
package app.alrinor.vpn.update

import app.alrinor.vpn.api.UpdateApi
import app.alrinor.vpn.api.dto.UpdateManifestResponse

/**
 * Fetches the app manifest and, per [channel] and the Play channel flag,
 * resolves it to one [UpdateStatus].
 */
class UpdateRepository(
    private val api: UpdateApi,
    private val channel: String,
    private val currentVersionCode: Int,
    private val playListingUrl: String,
    /** Download page to open if the Play flag is off but the manifest has no `direct_install_url`. */
    private val fallbackDownloadUrl: String,
    private val platform: String = "android",
) : UpdateGateway {

    private companion object {
        const val CHANNEL_PLAY = "play"
        const val CHANNEL_DIRECT = "direct"
    }

    override suspend fun checkForUpdate(): AppManifest {
        val manifest = api.appVersion(platform, channel)
        return AppManifest(resolveUpdate(manifest), resolveMaintenance(manifest))
    }

    private fun resolveUpdate(manifest: UpdateManifestResponse): UpdateStatus {
        // Force is set when the installed build is below the minimum, e.g. current 40 with minimum
        // 42; it holds even if latest is not newer than current.
        val forceUpdate = currentVersionCode < manifest.minSupportedVersionCode

        // Play channel switched off: send the user to the direct download instead.
        if (channel == CHANNEL_PLAY && !manifest.playChannelActive) {
            // This branch runs before the version comparison, so it returns OpenExternal even when
            // no newer version exists; a null or blank direct URL falls back to
            // fallbackDownloadUrl.
            return UpdateStatus.OpenExternal(
                url = manifest.directInstallUrl?.takeIf { it.isNotBlank() } ?: fallbackDownloadUrl,
                versionCode = manifest.latestVersionCode,
                versionName = manifest.latestVersionName,
                changelog = manifest.changelog,
                force = forceUpdate,
                fromPlayFallback = true,
            )
        }

        val updateAvailable = manifest.latestVersionCode > currentVersionCode
        // UpToDate only when latest is not above current and no force applies, e.g. current 50,
        // latest 50, minimum 45.
        if (!updateAvailable && !forceUpdate) return UpdateStatus.UpToDate

        return if (channel == CHANNEL_DIRECT) {
            UpdateStatus.SelfInstall(
                meta = ApkInstallMeta(
                    versionCode = manifest.latestVersionCode,
                    versionName = manifest.latestVersionName,
                    apkUrl = manifest.apkUrl,
                    apkSha256 = manifest.apkSha256,
                    signingCertSha256 = manifest.signingCertSha256,
                ),
                changelog = manifest.changelog,
                force = forceUpdate,
            )
        } else {
            // Reached for the play channel with the flag on, and for any channel string other than
            // the two constants.
            UpdateStatus.OpenExternal(
                url = playListingUrl,
                versionCode = manifest.latestVersionCode,
                versionName = manifest.latestVersionName,
                changelog = manifest.changelog,
                force = forceUpdate,
                fromPlayFallback = false,
            )
        }
    }

    private fun resolveMaintenance(manifest: UpdateManifestResponse): MaintenanceInfo = MaintenanceInfo(
        level = MaintenanceInfo.levelOf(manifest.serviceStatus),
        blockConnect = manifest.blockConnect,
        messageRu = manifest.statusMessageRu,
        messageEn = manifest.statusMessageEn,
        eta = manifest.statusEta,
        infoUrl = manifest.statusInfoUrl,
    )
}
