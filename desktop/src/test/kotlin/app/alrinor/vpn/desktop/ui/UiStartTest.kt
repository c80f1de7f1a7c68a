package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.desktop.di.DesktopAppContainer
import app.alrinor.vpn.stubs.BackendStub
import app.alrinor.vpn.stubs.start
import app.alrinor.vpn.ui.MainViewModel
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Builds what Main builds for the window, runs the boot refresh App starts, and prints the state once the servers are in. */
object StartProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        val state = runBlocking {
            val container = DesktopAppContainer()
            val vm = MainViewModel(container)
            DesktopAuthViewModel(container.authRepository, container.googleSignIn, container.yandexSignIn)
            DesktopTelegramLoginViewModel(container.authRepository, container.deviceModel, container.telegramSignInEnabled)
            vm.refresh()
            withTimeout(15_000) { vm.state.first { it.servers.isNotEmpty() || it.error != null } }
        }
        println("READY error=${state.error} servers=${state.servers.size}")
        exitProcess(0)
    }
}

/**
 * Runs [probe] in a JVM of its own, pointed at the backend at [baseUrl] and with its data under [dir] (the container
 * reads both from the environment, as Main does), and returns what it printed.
 */
internal fun runProbe(probe: Class<*>, dir: File, baseUrl: String, vararg args: String): String {
    val builder = ProcessBuilder(
        listOf(File(System.getProperty("java.home"), "bin/java").path, "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), probe.name) + args,
    ).directory(dir).redirectErrorStream(true).redirectOutput(File(dir, "probe.log"))
    builder.environment() += mapOf(
        "ALRINOR_API_BASE_URL" to "$baseUrl/", "XDG_DATA_HOME" to File(dir, "data").path, "XDG_CONFIG_HOME" to File(dir, "config").path,
        // The egress probe and the direct resolvers default to public addresses: this machine instead.
        "ALRINOR_EGRESS_HOSTS" to "127.0.0.1", "ALRINOR_DIRECT_DNS" to "127.0.0.1",
    )
    val process = builder.start()
    // A probe that never ends is ended, so that its output still tells why.
    val ended = process.waitFor(120, TimeUnit.SECONDS)
    if (!ended) process.destroyForcibly().waitFor()
    val output = File(dir, "probe.log").readText()
    assertTrue(ended, output)
    return output
}

class UiStartTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the container and view model Main builds come up and the first refresh reaches the backend`() {
        val backend: BackendStub = start(dataDir = File(dir, "backend"))
        try {
            val output = runProbe(StartProbe::class.java, dir, backend.baseUrl)
            assertTrue("READY error=null" in output, output)
            assertTrue(synchronized(backend) { backend.devices.isNotEmpty() }, "no device was registered")
        } finally {
            backend.stop()
        }
    }
}
