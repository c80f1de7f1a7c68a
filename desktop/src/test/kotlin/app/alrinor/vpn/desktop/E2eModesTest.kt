/*
 * Each test gets a fresh backend with its data under the temp directory. The private `main`
 * launches a second JVM on the test classpath and passes the settings through environment
 * variables. It collects that JVM's merged output until a marker line, and then ends the process.
 * The tests check the collected output and the files the child wrote at `E2E_OUT`.
 */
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
    /**
     * Set in `startBackend` before each test and stopped after it, so no two tests share a
     * backend.
     */
    private lateinit var backend: BackendStub

    @BeforeEach
    fun startBackend() {
        backend = start(dataDir = File(dir, "backend"))
    }

    @AfterEach
    fun stopBackend() = backend.stop()

    /**
     * Runs main() with [args] and returns its output up to the line [last] accepts. The JVM is
     * then ended: the HTTP client's idle threads would keep it up for another minute.
     */
    private fun main(vararg args: String, last: (String) -> Boolean): String {
        // The child uses the same java binary and classpath as the test JVM. Its temp dir and
        // working dir are the JUnit temp directory, so whatever it writes is removed with it.
        val builder = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-Djava.io.tmpdir=${dir.path}",
            "-cp", System.getProperty("java.class.path"),
            "app.alrinor.vpn.desktop.MainKt", *args,
        ).directory(dir).redirectErrorStream(true)
        // `XDG_DATA_HOME` keeps the child's app data inside the temp directory. The egress and DNS
        // settings are set to the loopback address.
        builder.environment() += mapOf(
            "ALRINOR_API_BASE_URL" to "${backend.baseUrl}/",
            "XDG_DATA_HOME" to File(dir, "data").path,
            "ALRINOR_EGRESS_HOSTS" to "127.0.0.1",
            "ALRINOR_DIRECT_DNS" to "127.0.0.1",
            "E2E_OUT" to File(dir, "config.txt").path,
            "E2E_RESULT" to File(dir, "result.txt").path,
        )
        val process = builder.start()
        try {
            val output = StringBuilder()
            val lines = process.inputStream.bufferedReader()
            while (true) {
                // A null line means the child closed its output without printing a marker. The
                // text gathered so far is still returned, and the caller's assertion then fails
                // with that text as its message.
                val line = lines.readLine() ?: break
                output.appendLine(line)
                // The marker line is appended before the check, so it is part of the returned
                // output.
                if (last(line)) break
            }
            return output.toString()
        } finally {
            // Runs on every path. It ends the child, then waits up to ten seconds for it to exit;
            // the result of that wait is not checked.
            process.destroy()
            process.waitFor(10, TimeUnit.SECONDS)
        }
    }

    /**
     * Stops at the success marker or at any of the three failure markers, so a failed fetch
     * returns at once with its output.
     */
    private fun fetch(protocol: String) = main("--e2e-fetch", protocol) { line ->
        listOf("OK", "ERR", "CONNECT_RESULT", "EXCEPTION").any { line.startsWith("E2E_$it") }
    }

    @Test
    fun `e2e-fetch awg writes a wg-quick config with the locally made key`() {
        val output = fetch("awg")
        // A successful awg fetch reports protocol 0; the xray test below expects 1.
        assertTrue("E2E_OK protocol=0" in output, output)
        val config = File(dir, "config.txt").readText()
        assertTrue("[Interface]" in config && "PrivateKey" in config && "[Peer]" in config, config)
    }

    @Test
    fun `e2e-fetch xray writes a sing-box config`() {
        val output = fetch("xray")
        assertTrue("E2E_OK protocol=1" in output, output)
        assertTrue("\"outbounds\"" in File(dir, "config.txt").readText())
    }

    @Test
    fun `e2e-update downloads and verifies the offered package without launching it`() {
        val output = main("--e2e-update") { line ->
            listOf("OUTCOME", "OPEN_EXTERNAL", "UP_TO_DATE", "NONE").any { line.startsWith("E2E_UPDATE_$it") }
        }
        // Reading stops at the first OUTCOME, OPEN_EXTERNAL, UP_TO_DATE or NONE line. So the
        // AVAILABLE and WOULD_LAUNCH lines are found only if the child prints them before that
        // line.
        assertTrue("E2E_UPDATE_AVAILABLE code=94" in output, output)
        assertTrue("E2E_UPDATE_WOULD_LAUNCH=" in output, output)
        assertTrue("E2E_UPDATE_OUTCOME=Started" in output, output)
    }
}
