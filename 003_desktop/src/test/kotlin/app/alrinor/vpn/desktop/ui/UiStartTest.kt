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

class UiStartTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the container and view model Main builds come up and the first refresh reaches the backend`() {
        val backend: BackendStub = start(dataDir = File(dir, "backend"))
        try {
            val builder = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/java").path, "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), StartProbe::class.java.name,
            ).directory(dir).redirectErrorStream(true)
            builder.environment() += mapOf("ALRINOR_API_BASE_URL" to "${backend.baseUrl}/", "XDG_DATA_HOME" to File(dir, "data").path)
            val process = builder.start()
            val output = process.inputStream.bufferedReader().readText()
            assertTrue(process.waitFor(60, TimeUnit.SECONDS))
            assertTrue("READY error=null" in output, output)
            assertTrue(synchronized(backend) { backend.devices.isNotEmpty() }, "no device was registered")
        } finally {
            backend.stop()
        }
    }
}
