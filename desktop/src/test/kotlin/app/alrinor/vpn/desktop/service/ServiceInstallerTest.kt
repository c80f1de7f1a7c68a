/*
 * Two checks on `ServiceInstaller`. The first compares the unit text from `linuxUnit` directly.
 * The second runs `main` with `--install-service` in a child JVM, with `PATH` starting at the
 * `stubs/bin` directory. `APPIMAGE` and `APPDIR` point at a fake mounted image made in the temp
 * directory. Run as a user other than root, only exit code 1 is expected. Run as root, the unit,
 * the desktop entry, the copy under /opt and the order of systemctl calls are checked, and the
 * `finally` block then restores the system files.
 */
package app.alrinor.vpn.desktop.service

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * `--install-service`, run as the program runs it (as root, from an AppImage), with the systemctl
 * stand-in first on the path. It writes the unit, the desktop entry and /opt/alrinor-vpn; whatever
 * was there before is put back.
 */
class ServiceInstallerTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the unit runs the launcher's service mode and restarts on failure`() {
        val unit = ServiceInstaller.linuxUnit("/opt/alrinor-vpn/bin/AlriNorVPN")
        // The newlines are part of the expected text, so the three lines must appear together and
        // in this order.
        assertTrue("\n[Service]\nExecStart=/opt/alrinor-vpn/bin/AlriNorVPN --service\nRestart=on-failure\n" in unit, unit)
        assertTrue(unit.endsWith("[Install]\nWantedBy=multi-user.target\n"), unit)
    }

    @Test
    fun `install-service copies the AppImage to opt and registers the unit and the desktop entry`() {
        val unit = File("/etc/systemd/system/alrinor-tunnel.service")
        val entry = File("/usr/share/applications/alrinor-vpn-AlriNorVPN.desktop")
        val opt = File("/opt/alrinor-vpn")
        // Keeps the bytes of each file that already exists, or null when it does not, so that
        // `finally` can restore it or delete it.
        val kept = listOf(unit, entry).associateWith { it.takeIf(File::isFile)?.readBytes() }
        // Only directories created here are recorded, and `finally` removes them; `delete`
        // succeeds only once they are empty again.
        val madeDirs = listOf(unit.parentFile, entry.parentFile).filterNot(File::isDirectory).onEach { it.mkdirs() }
        // Refuses to run when /opt/alrinor-vpn already exists, because `finally` deletes that
        // directory recursively.
        check(!opt.exists()) { "$opt exists: not touching it" }
        val appDir = File(dir, "mount").apply {
            // The launcher is a tiny executable shell script, enough for the installer to copy and
            // mark executable.
            File(this, "bin/AlriNorVPN").apply { parentFile.mkdirs(); writeText("#!/bin/sh\n"); setExecutable(true) }
            File(this, "lib").mkdirs()
        }
        // Resolved against `user.dir`, so the test expects to be run from the module directory.
        val stubs = File(System.getProperty("user.dir"), "../stubs/bin").canonicalFile
        val log = File(dir, "systemctl.log")
        val builder = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-Djava.io.tmpdir=${dir.path}",
            "-cp", System.getProperty("java.class.path"),
            "app.alrinor.vpn.desktop.MainKt", "--install-service",
        ).redirectErrorStream(true)
        builder.environment() += mapOf(
            "PATH" to "$stubs:${System.getenv("PATH")}", "SYSTEMCTL_LOG" to log.path,
            "APPIMAGE" to File(dir, "AlriNorVPN.AppImage").path, "APPDIR" to appDir.path,
        )
        try {
            val process = builder.start()
            // Reads all output until the child closes it before calling `waitFor`, so the child
            // cannot block on a full pipe.
            val output = process.inputStream.bufferedReader().readText()
            assertTrue(process.waitFor(60, TimeUnit.SECONDS))
            // Without root the installer is expected to exit with 1. The early return still runs
            // `finally`.
            if (System.getProperty("user.name") != "root") {
                assertEquals(1, process.exitValue(), output)
                return
            }
            assertEquals(0, process.exitValue(), output)
            assertTrue("ExecStart=/opt/alrinor-vpn/bin/AlriNorVPN --service" in unit.readText())
            assertTrue("Exec=/opt/alrinor-vpn/bin/AlriNorVPN\n" in entry.readText())
            assertEquals("93", File(opt, ".appimage-version").readText().trim())
            assertTrue(File(opt, "bin/AlriNorVPN").canExecute())
            // Each logged call is cut at " alrinor" so the unit-name argument is dropped and only
            // the command is compared.
            assertEquals(
                listOf("stop", "daemon-reload", "enable", "restart").map { "systemctl $it" },
                log.readLines().map { it.substringBefore(" alrinor").trim() },
            )
        } finally {
            opt.deleteRecursively()
            kept.forEach { (file, bytes) -> if (bytes == null) file.delete() else file.writeBytes(bytes) }
            madeDirs.forEach { it.delete() }
        }
    }
}
