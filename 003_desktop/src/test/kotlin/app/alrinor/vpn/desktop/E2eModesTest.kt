package app.alrinor.vpn.desktop

import app.alrinor.vpn.stubs.BackendStub
import app.alrinor.vpn.stubs.start
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The `--e2e-fetch` and `--e2e-update` modes, started as the program starts them (main() in its
 * own JVM, so the settings reach it through the environment) against the backend stand-in.
 */
class E2eModesTest {
    @TempDir
    lateinit var dir: File
    private lateinit var backend: BackendStub

    @BeforeEach
    fun startBackend() {
        backend = start(dataDir = File(dir, "backend"))
    }

    @AfterEach
    fun stopBackend() = backend.stop()

    private fun main(vararg args: String): String {
        val builder = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-Djava.io.tmpdir=${dir.path}",
            "-cp", System.getProperty("java.class.path"),
            "app.alrinor.vpn.desktop.MainKt", *args,
        ).directory(dir).redirectErrorStream(true)
        builder.environment() += mapOf(
            "ALRINOR_API_BASE_URL" to "${backend.baseUrl}/",
            "XDG_DATA_HOME" to File(dir, "data").path,
            "E2E_OUT" to File(dir, "config.txt").path,
            "E2E_RESULT" to File(dir, "result.txt").path,
        )
        val process = builder.start()
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        return output
    }

    @Test
    fun `e2e-fetch awg writes a wg-quick config with the locally made key`() {
        val output = main("--e2e-fetch", "awg")
        assertTrue("E2E_OK protocol=awg" in output, output)
        val config = File(dir, "config.txt").readText()
        assertTrue("[Interface]" in config && "PrivateKey" in config && "[Peer]" in config, config)
        assertTrue("E2E_OK" in File(dir, "result.txt").readText())
    }

    @Test
    fun `e2e-fetch xray writes a sing-box config`() {
        val output = main("--e2e-fetch", "xray")
        assertTrue("E2E_OK protocol=xray" in output, output)
        assertTrue("\"outbounds\"" in File(dir, "config.txt").readText())
    }

    @Test
    fun `e2e-update downloads and verifies the offered package without launching it`() {
        val output = main("--e2e-update")
        assertTrue("E2E_UPDATE_AVAILABLE code=94" in output, output)
        assertTrue("E2E_UPDATE_WOULD_LAUNCH=" in output, output)
        assertTrue("E2E_UPDATE_OUTCOME=Started" in output, output)
    }
}
