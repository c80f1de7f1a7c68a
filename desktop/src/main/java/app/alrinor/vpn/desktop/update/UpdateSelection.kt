/*
 * Decides whether a manifest offers an installable update over the installed version, giving
 * either a candidate or a skip with a readable reason. Checks run in order and the first failing
 * one decides the skip.
 */
package app.alrinor.vpn.desktop.update

import app.alrinor.vpn.api.dto.UpdateManifestResponse

/**
 * Pure update-candidate selection from a manifest and the installed version code.
 */
object UpdateSelection {
    /**
     * Exactly 64 hex digits in either case, the text length of a SHA-256 digest.
     */
    private val HEX64 = Regex("^[0-9a-fA-F]{64}$")

    sealed interface Result {
        data class Install(val candidate: UpdateCandidate) : Result
        data class Skip(val reason: String) : Result
    }

    /**
     * Forced when the manifest says so or the installed code is below its minimum, e.g. installed
     * 100, minimum 110.
     */
    fun select(
        m: UpdateManifestResponse,
        installedVersionCode: Int,
    ): Result = when {
        // Example: manifest 120, installed 120 skips; installed 119 proceeds.
        m.latestVersionCode <= installedVersionCode ->
            Result.Skip("up to date: manifest ${m.latestVersionCode}, installed $installedVersionCode")
        m.apkUrl.isBlank() ->
            Result.Skip("manifest ${m.latestVersionCode} has no file url")
        !HEX64.matches(m.apkSha256) ->
            Result.Skip("manifest ${m.latestVersionCode} has no valid sha256")
        // A blank signing cert is accepted; only a malformed one is rejected.
        m.signingCertSha256.isNotBlank() && !HEX64.matches(m.signingCertSha256) ->
            Result.Skip("manifest ${m.latestVersionCode} has a malformed signing_cert_sha256")
        else -> Result.Install(
            UpdateCandidate(
                versionCode = m.latestVersionCode,
                versionName = m.latestVersionName,
                url = m.apkUrl,
                sha256 = m.apkSha256.lowercase(),
                signingCertSha256 = m.signingCertSha256,
                forced = m.forceUpdate || installedVersionCode < m.minSupportedVersionCode,
            ),
        )
    }
}
