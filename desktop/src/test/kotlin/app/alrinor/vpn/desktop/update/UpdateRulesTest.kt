/*
 * Tests two pure functions with no I/O. UpdateSelection.select decides whether a manifest yields
 * an install candidate for an installed version code. UpdatePolicy.decide decides when that
 * install may run. The manifest builder's defaults form a valid offer one version above 93, and
 * each case overrides one field.
 */
package app.alrinor.vpn.desktop.update

import app.alrinor.vpn.api.dto.UpdateManifestResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The service updater's rules: which manifest is installed, and when. */
class UpdateRulesTest {
    /**
     * 64 uppercase hex characters; the candidate is expected to carry them lowercased.
     */
    private val sha = "AB".repeat(32)

    private fun manifest(
        code: Int = 94,
        url: String = "http://127.0.0.1/AlriNorVPN-94.deb",
        sha256: String = sha,
        cert: String = "",
        min: Int = 1,
        force: Boolean = false,
    ) = UpdateManifestResponse(
        latestVersionCode = code, latestVersionName = "1.7.25", minSupportedVersionCode = min,
        apkUrl = url, apkSha256 = sha256, signingCertSha256 = cert, changelog = null, forceUpdate = force,
    )

    @Test
    fun `selection installs a newer, well-formed package and skips the rest`() {
        val install = UpdateSelection.select(manifest(), installedVersionCode = 93)
        // The certificate hash left empty is accepted, and the sha256 comes back lowercase.
        assertEquals(
            UpdateSelection.Result.Install(
                UpdateCandidate(94, "1.7.25", "http://127.0.0.1/AlriNorVPN-94.deb", sha.lowercase(), "", forced = false),
            ),
            install,
        )
        // Each manifest has one flaw: a code that is not newer, a blank url, a sha256 that is not
        // 64 hex characters, or a certificate hash that is not hex.
        listOf(
            manifest(code = 93),
            manifest(url = " "),
            manifest(sha256 = "abc"),
            manifest(cert = "not-hex"),
        ).forEach { assertTrue(UpdateSelection.select(it, 93) is UpdateSelection.Result.Skip, it.toString()) }
    }

    @Test
    fun `an install is forced by the manifest or by a build below the minimum`() {
        // The cast throws if select skipped, which fails the test too.
        fun forced(m: UpdateManifestResponse) =
            (UpdateSelection.select(m, 93) as UpdateSelection.Result.Install).candidate.forced
        assertEquals(false, forced(manifest()))
        assertEquals(true, forced(manifest(force = true)))
        // A minimum of 94 puts the installed 93 below it, which forces the install without the
        // manifest's flag.
        assertEquals(true, forced(manifest(min = 94)))
    }

    @Test
    fun `policy order - asked, disabled, forced, disconnected, then quiet time by readiness`() {
        // ready and quiet are in milliseconds; the defaults mean auto-update on, connected and no
        // quiet time.
        fun decide(auto: Boolean = true, asked: Boolean = false, forced: Boolean = false, up: Boolean = true, ready: Long = 0, quiet: Long = 0) =
            UpdatePolicy.decide(auto, asked, forced, up, ready, quiet)
        // A request from the user installs even with auto-update off.
        assertEquals(InstallDecision.NOW_ASKED, decide(auto = false, asked = true))
        // With auto-update off and no request, nothing installs, not even when forced or
        // disconnected.
        assertEquals(InstallDecision.DISABLED, decide(auto = false, forced = true, up = false))
        assertEquals(InstallDecision.NOW_FORCED, decide(forced = true))
        assertEquals(InstallDecision.NOW_DISCONNECTED, decide(up = false))
        // While ready for less than PATIENCE_MS, only LONG_QUIET_MS of quiet is enough; one
        // millisecond short waits.
        assertEquals(InstallDecision.WAIT_BUSY, decide(quiet = UpdatePolicy.LONG_QUIET_MS - 1))
        assertEquals(InstallDecision.NOW_IDLE, decide(quiet = UpdatePolicy.LONG_QUIET_MS))
        // After PATIENCE_MS of readiness, SHORT_QUIET_MS of quiet suffices, so a long wait lowers
        // the quiet needed.
        assertEquals(InstallDecision.WAIT_BUSY, decide(ready = UpdatePolicy.PATIENCE_MS - 1, quiet = UpdatePolicy.SHORT_QUIET_MS))
        assertEquals(InstallDecision.NOW_IDLE, decide(ready = UpdatePolicy.PATIENCE_MS, quiet = UpdatePolicy.SHORT_QUIET_MS))
    }
}
