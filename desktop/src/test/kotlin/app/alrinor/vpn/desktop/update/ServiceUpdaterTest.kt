/*
 * Runs ServiceUpdater against a backend stub over real HTTP and checks several rules it rests on.
 * Each test gets a fresh backend and temporary folder. The update folder under that folder is the
 * only thing two updater instances share, and this is how a "restarted" service sees what an
 * earlier cycle left. FakePlatform stands in for every process and session call and records them
 * in order, so the tests can compare the exact sequence. The last three tests call QuietMeter,
 * UpdateResume.parse and MsiLog.exitCode directly, with no backend.
 */
package app.alrinor.vpn.desktop.update

import app.alrinor.vpn.api.PinnedUpdateChannel
import app.alrinor.vpn.desktop.service.LiveTunnel
import app.alrinor.vpn.stubs.BackendStub
import app.alrinor.vpn.stubs.start
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The service's background updater: one cycle against the backend stand-in, and the rules it rests on. */
class ServiceUpdaterTest {
    /**
     * Per test, so the updates folder starts empty and the empty-listing check below holds.
     */
    @TempDir
    lateinit var dir: File
    private lateinit var backend: BackendStub

    /**
     * A new backend per test, so manifestOverrides set in one test never reach another.
     */
    @BeforeEach
    fun startBackend() {
        backend = start(dataDir = File(dir, "backend"))
    }

    @AfterEach
    fun stopBackend() = backend.stop()

    /** The platform calls, recorded; the installer "runs" while [installerAlive]. */
    private class FakePlatform(private val sessions: List<Int>) : UpdatePlatform {
        // Compared as a whole list, so both the order and any extra call fail a test.
        val calls = mutableListOf<String>()
        var installed: File? = null
        // @Volatile so a write from the test thread is visible to any other thread reading it
        // through isAlive. Tests set it false at their end so the installer counts as finished.
        @Volatile var installerAlive = true
        override fun uiSessions() = sessions
        // Answers for any pid, not just the 4242 that launchInstaller returns.
        override fun isAlive(pid: Long) = installerAlive
        override fun launchUi(session: Int, reconnect: Boolean): Boolean {
            calls += "launchUi $session reconnect=$reconnect"; return true
        }
        override fun closeUi() { calls += "closeUi" }
        override fun launchInstaller(msi: File, log: File): Long {
            // Keeps the package file so the test can hash what was handed to the installer; 4242
            // is only a pid the fake never checks.
            calls += "launchInstaller ${msi.name}"; installed = msi; return 4242
        }
        // Null means no active console session is reported.
        override fun activeConsoleSession(): Int? = null
    }

    /** Wired as forThisMachine wires it on Linux, with the update folder in [dir]. */
    private fun updater(platform: UpdatePlatform, tunnel: LiveTunnel?) = PinnedUpdateChannel("${backend.baseUrl}/").let { channel ->
        ServiceUpdater(
            installedVersionCode = 93,
            folder = UpdateFolder(File(dir, "updates"), LinuxUpdateNative) {},
            fetchManifest = { runBlocking { channel.api.appVersion(platform = "linux", channel = "direct") } },
            download = { url, target, progress -> WindowsMsiInstaller.download(channel.httpClient, url, target, progress) },
            authenticode = { null },
            tunnel = { tunnel },
            platform = platform,
            log = {},
            packageExt = "deb",
        )
    }

    @Test
    fun `an install asked for downloads the verified package, installs it and relaunches the ui after the restart`() {
        val platform = FakePlatform(sessions = listOf(1000))
        // A non-null tunnel, so the first cycle sees a connection when it decides and records its
        // state.
        val updater = updater(platform, LiveTunnel("awg", 0))
        // asked = true, the case UpdateRulesTest shows is installed now whatever auto-update or
        // quiet time say.
        updater.runOnce(asked = true)

        // Only launchInstaller sets installed, so !! fails the test when no install was launched.
        val deb = platform.installed!!
        // Lowercase hex, two digits per byte, in the same form the backend stub puts in
        // apk_sha256.
        val sha = MessageDigest.getInstance("SHA-256").digest(deb.readBytes()).joinToString("") { "%02x".format(it) }
        // single() also checks that the backend offered exactly one package.
        val offered = File(backend.dataDir, "packages/linux").listFiles()!!.single()
        assertEquals(MessageDigest.getInstance("SHA-256").digest(offered.readBytes()).joinToString("") { "%02x".format(it) }, sha)
        // The ui is closed before the installer starts. The download is named from the manifest's
        // version code 94, one above installedVersionCode 93.
        assertEquals(listOf("closeUi", "launchInstaller AlriNorVPN-94.deb"), platform.calls)
        // The state stays "installing" after launch; nothing here waits for the installer to
        // finish.
        assertEquals("installing", updater.status().state)

        // The installer replaced the build and restarted the service: the new one reopens the ui and reconnects.
        platform.calls.clear()
        // A new updater with no tunnel plays the restarted service. reconnect=true cannot come
        // from its tunnel, so it comes from what the first cycle wrote in the shared update
        // folder. Session 1000 is the one FakePlatform reported.
        updater(platform, null).onServiceStart()
        assertEquals(listOf("launchUi 1000 reconnect=true"), platform.calls)
        platform.installerAlive = false
    }

    @Test
    fun `a check that finds the package already downloaded reports it ready, also in the retry cooldown`() {
        val platform = FakePlatform(sessions = emptyList())
        // Leaves the downloaded package in the shared folder for the next updater to find.
        updater(platform, LiveTunnel("awg", 0)).runOnce(asked = true) // downloaded, one attempt made
        val restarted = updater(platform, null)
        // asked = false and during the retry cooldown, yet the package already there is reported
        // rather than fetched again.
        restarted.runOnce(asked = false)
        assertEquals("ready" to "1.7.25", restarted.status().let { it.state to it.versionName })
        platform.installerAlive = false
    }

    @Test
    fun `a package that does not match the manifest's sha256 is deleted and never installed`() {
        // 64 hex zeros form a well-formed SHA-256. UpdateRulesTest shows a malformed one is
        // skipped at selection, so this value gets through to download and fails only at the hash
        // check.
        backend.manifestOverrides["apk_sha256"] = JsonPrimitive("00".repeat(32))
        val platform = FakePlatform(sessions = emptyList())
        val updater = updater(platform, null)
        updater.runOnce(asked = true)
        assertEquals("failed", updater.status().state)
        // Not even closeUi: a rejected package touches neither the ui nor the installer.
        assertEquals(emptyList<String>(), platform.calls)
        // The bad download is deleted and nothing else is left in the folder.
        assertEquals(emptyList<String>(), File(dir, "updates").list()!!.toList())
    }

    @Test
    fun `quiet time runs on from the previous sample and a burst, a reset or no tunnel clears it`() {
        // The limit is 60 000 bytes per minute, which is 30 000 bytes over a 30 s gap.
        val meter = QuietMeter(bytesPerMinute = 60_000)
        assertEquals(0, meter.sample(1_000, 0)) // the first sample has nothing to compare with
        // The counter rises 30 000 bytes over 30 000 ms, exactly the limit, so 30 000 ms of quiet
        // is counted.
        assertEquals(30_000, meter.sample(31_000, 30_000)) // exactly the limit is still quiet
        // An unchanged counter extends quiet time from the previous sample: 30 000 + 30 000.
        assertEquals(60_000, meter.sample(31_000, 60_000))
        // 59 000 bytes in 30 s is over the 30 000 limit, so quiet time restarts at 0.
        assertEquals(0, meter.sample(100_000, 90_000)) // a burst
        // Counting resumes from the burst's sample at 90 000 ms, giving 30 000.
        assertEquals(30_000, meter.sample(100_000, 120_000))
        // A counter below the last sample (50 < 100 000) counts as a reset, not as traffic.
        assertEquals(0, meter.sample(50, 150_000)) // a counter that went backwards
        // A null counter, meaning no tunnel, clears the quiet time.
        assertEquals(0, meter.sample(null, 180_000))
    }

    @Test
    fun `a resume record is kept within two hours and five minutes of skew, with its sessions cleaned`() {
        fun parse(written: Long, now: Long = 10_000_000L, sessions: String = "[1000]") =
            UpdateResume.parse("""{"uiSessions":$sessions,"wasConnected":true,"writtenAtMs":$written}""", now)
        // From [0, 1000, 2, 1000, 70000], 0 and 70000 are dropped, the second 1000 goes as a
        // duplicate, and first-seen order is kept.
        assertEquals(listOf(1000, 2), parse(10_000_000L, sessions = "[0, 1000, 2, 1000, 70000]")!!.uiSessions)
        // Exactly MAX_AGE_MS old is still accepted; one millisecond more is not.
        assertTrue(parse(10_000_000L - UpdateResume.MAX_AGE_MS)!!.wasConnected)
        assertNull(parse(10_000_000L - UpdateResume.MAX_AGE_MS - 1))
        // Written more than five minutes after now is refused too, so a clock set back cannot keep
        // a record forever.
        assertNull(parse(10_000_000L + 5 * 60_000 + 1))
        // Malformed JSON gives null instead of throwing.
        assertNull(UpdateResume.parse("{not json", 0))
    }

    @Test
    fun `the msi log gives its last exit code, in ANSI or UTF-16 with a BOM, else none`() {
        // Two exit lines: the later 1618 wins over 1603 and equals MsiLog.ALREADY_RUNNING.
        val ansi = File(dir, "a.log").apply { writeText("MainEngineThread is returning 1603\n...\nMainEngineThread is returning 1618\n") }
        assertEquals(MsiLog.ALREADY_RUNNING, MsiLog.exitCode(ansi))
        val utf16 = File(dir, "u.log").apply {
            // FF FE is the UTF-16 little-endian byte order mark, followed by the same text in
            // UTF-16LE.
            writeBytes(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + "MainEngineThread is returning 0\r\n".toByteArray(Charsets.UTF_16LE))
        }
        assertEquals(0, MsiLog.exitCode(utf16))
        // The same UTF-16LE bytes without the BOM give no code; only the BOM makes the log read as
        // UTF-16.
        assertNull(MsiLog.exitCode(File(dir, "u.log").apply { writeBytes("MainEngineThread is returning 0".toByteArray(Charsets.UTF_16LE)) }))
        assertNull(MsiLog.exitCode(File(dir, "missing.log")))
        // Reading a missing log gives null and does not create the file.
        assertFalse(File(dir, "missing.log").exists())
    }
}
