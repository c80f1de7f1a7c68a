package app.alrinor.vpn.desktop

import app.alrinor.vpn.stubs.start
import java.io.File
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Crash reports: an uncaught error is recorded, and sent on the next start only while the user allows it. */
class CrashReportsTest {
    @TempDir
    lateinit var dir: File

    private val local get() = File(DesktopPaths.appDataDir, "crashes").listFiles().orEmpty().toList()

    @Test
    fun `an uncaught error is recorded and uploaded on the next start when allowed, else dropped`() {
        val backend = start(dataDir = File(dir, "backend"))
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val mainHandler = Thread.currentThread().uncaughtExceptionHandler
        try {
            StartupCrash.install()
            // At the time of the crash the backend cannot be reached: the report stays on disk.
            CrashReports.attach(OkHttpClient(), "http://127.0.0.1:1/") { true }
            thread(name = "worker") { error("boom in a worker") }.join()
            val recorded = local.single()
            assertTrue("boom in a worker" in recorded.readText())

            // The next start attaches the sender, which sends what is pending.
            CrashReports.attach(OkHttpClient(), "${backend.baseUrl}/") { true }
            CrashReports.sendPending()
            assertEquals(emptyList<File>(), local)
            val uploaded = File(backend.dataDir, "crashes").listFiles()!!.single().readText()
            assertTrue("\"exception_type\":\"java.lang.IllegalStateException\"" in uploaded, uploaded)
            assertTrue("\"thread\":\"worker\"" in uploaded, uploaded)

            CrashReports.attach(OkHttpClient(), "${backend.baseUrl}/") { false }
            thread(name = "worker") { error("not allowed") }.join()
            CrashReports.sendPending()
            assertEquals(emptyList<File>(), local)
            assertEquals(1, File(backend.dataDir, "crashes").list()!!.size)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
            Thread.currentThread().uncaughtExceptionHandler = mainHandler
            local.forEach { it.delete() }
            backend.stop()
        }
    }
}
