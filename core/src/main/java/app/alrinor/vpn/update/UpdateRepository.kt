package app.alrinor.vpn.update

import app.alrinor.vpn.api.UpdateApi
import app.alrinor.vpn.api.dto.UpdateManifestResponse

/**
 * Real [UpdateGateway] backed by the update API's version manifest.
 *
 * It never self-updates silently: it only TELLS the UI what to do and how. [channel] selects the flow:
 *
 *  - "play": an update normally comes from Google Play, so we point to the Play listing — UNLESS
 *    the server reports the Play channel as inactive. Then we send the user to the direct download.
 *  - "direct": a newer build yields an [UpdateStatus.SelfInstall] carrying the APK url, its sha256
 *    and the expected signing certificate hash.
 *
 * @param currentVersionCode this build's code; injected so tests can set it.
 * @param playListingUrl the store listing opened for the "play" channel.
 * @param fallbackDownloadUrl the direct-channel download URL used when playChannelActive is false but
 *   the API didn't send a direct_install_url of its own.
 * @param platform the client platform sent to the backend, "android" by default.
 */
class UpdateRepository(
    private val api: UpdateApi,
    private val channel: String,
    private val currentVersionCode: Int,
    private val playListingUrl: String,
    private val fallbackDownloadUrl: String,
    private val platform: String = "android",
) : UpdateGateway {

    override suspend fun checkForUpdate(): AppManifest {
        val m = api.appVersion(platform, channel)
        // An absent notice block simply yields no notice.
        val notice = m.notice?.let {
            AppNotice(
                id = it.id,
                titleRu = it.titleRu, titleEn = it.titleEn,
                bodyRu = it.bodyRu, bodyEn = it.bodyEn,
                linkUrl = it.linkUrl,
            )
        }
        return AppManifest(resolveUpdate(m), resolveMaintenance(m), notice)
    }

    /** App update status only (force/soft/PlayFallback/UpToDate) — service state lives in [MaintenanceInfo]. */
    private fun resolveUpdate(m: app.alrinor.vpn.api.dto.UpdateManifestResponse): UpdateStatus {
        // Computed before the Play-inactive branch because both paths use it. Example: current 40,
        // minimum 42 gives a forced update.
        val forceByMin = currentVersionCode < m.minSupportedVersionCode

        // Play channel switched off server-side: send the user to the direct download instead.
        if (channel == CHANNEL_PLAY && !m.playChannelActive) {
            // A blank directInstallUrl counts as missing, so an empty string from the server falls
            // back to fallbackDownloadUrl.
            val url = m.directInstallUrl?.ifBlank { null } ?: fallbackDownloadUrl
            // This branch runs before the version comparison, so a Play user whose build is
            // already the latest still gets this status while the Play channel is inactive.
            return UpdateStatus.OpenExternal(
                url = url,
                versionCode = m.latestVersionCode,
                versionName = m.latestVersionName,
                changelog = m.changelog,
                forced = forceByMin,
                migration = true,
            )
        }

        val newerAvailable = m.latestVersionCode > currentVersionCode
        // UpToDate needs both conditions. A build below the minimum still gets an update status
        // even when latestVersionCode is not greater than it.
        if (!newerAvailable && !forceByMin) return UpdateStatus.UpToDate

        // Only "direct" self-installs. "play" and any unrecognized channel both open the Play
        // listing.
        return when (channel) {
            CHANNEL_DIRECT -> UpdateStatus.SelfInstall(
                ApkInstallMeta(
                    versionCode = m.latestVersionCode,
                    versionName = m.latestVersionName,
                    apkUrl = m.apkUrl,
                    apkSha256 = m.apkSha256,
                    signingCertSha256 = m.signingCertSha256,
                ),
                changelog = m.changelog,
                forced = forceByMin,
            )
            else -> UpdateStatus.OpenExternal(
                url = playListingUrl,
                versionCode = m.latestVersionCode,
                versionName = m.latestVersionName,
                changelog = m.changelog,
                forced = forceByMin,
            )
        }
    }

    /** Live service state as reported by the manifest. */
    private fun resolveMaintenance(m: app.alrinor.vpn.api.dto.UpdateManifestResponse): MaintenanceInfo =
        MaintenanceInfo(
            level = MaintenanceInfo.levelOf(m.serviceStatus),
            blockConnect = m.blockConnect,
            messageRu = m.statusMessageRu,
            messageEn = m.statusMessageEn,
            eta = m.statusEta,
            infoUrl = m.statusInfoUrl,
        )

    private companion object {
        const val CHANNEL_PLAY = "play"
        const val CHANNEL_DIRECT = "direct"
    }
}
