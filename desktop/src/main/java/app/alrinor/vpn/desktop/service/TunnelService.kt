package app.alrinor.vpn.desktop.service

import app.alrinor.vpn.desktop.DesktopBuildConfig
import app.alrinor.vpn.desktop.DesktopLogging
import app.alrinor.vpn.desktop.DesktopPaths
import app.alrinor.vpn.desktop.DesktopPlatform
import app.alrinor.vpn.desktop.tunnel.DesktopAwgTunnelController
import app.alrinor.vpn.desktop.tunnel.DesktopSingBoxTunnelController
import app.alrinor.vpn.desktop.tunnel.LinuxAwgTunnelController
import app.alrinor.vpn.desktop.tunnel.LinuxNetwork
import app.alrinor.vpn.desktop.tunnel.MacOsAwgTunnelController
import app.alrinor.vpn.desktop.tunnel.MacOsNetwork
import app.alrinor.vpn.desktop.tunnel.OwnedKillSwitch
import app.alrinor.vpn.desktop.tunnel.WindowsDnsGuard
import app.alrinor.vpn.desktop.update.ServiceUpdater
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.TunnelController

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.ptr.IntByReference

import java.io.File

/**
 * The long-running tunnel service — the "helper".
 *
 * It owns the tunnel engines, the kill switch and the local control
 * server; on Windows and Linux it also runs background updates.
 */
object TunnelService {
    private const val TAG = "TunnelService"
    /**
     * The time given to the control client for the shutdown request, well inside HARD_LIMIT_MS.
     */
    private const val SHUTDOWN_ASK_MS = 5000
    private const val HARD_LIMIT_MS = 60000L

    fun run() {
        // The leftover sweeps run before any engine is built or the server starts. Each is wrapped
        // in runCatching, so a failed sweep never stops startup.
        AppLog.i(TAG, "starting (LocalSystem tunnel service)")
        // Clear anything a previous, interrupted run left behind.
        if (DesktopPlatform.isMacOs()) runCatching { MacOsNetwork.sweepLeftoverDns() }
        if (DesktopPlatform.isLinux()) runCatching { LinuxNetwork.sweepLeftoverDns() }
        // Undo any IPv6 block a previous session left in place.
        if (DesktopPlatform.isLinux()) runCatching { LinuxNetwork.unblockIpv6() }
        if (DesktopPlatform.isMacOs()) runCatching { MacOsNetwork.unblockIpv6() }
        // Undo a previous, unclean exit's Windows DNS takeover.
        if (DesktopPlatform.isWindows()) runCatching { WindowsDnsGuard.sweepLeftover() }
        // Platform → AWG backend; engines are keyed by the slug clients send.
        val awg = when (DesktopPlatform.current) {
            DesktopPlatform.Os.WINDOWS -> DesktopAwgTunnelController()
            DesktopPlatform.Os.MACOS -> MacOsAwgTunnelController()
            DesktopPlatform.Os.LINUX -> LinuxAwgTunnelController()
        }
        val engines: Map<String, TunnelController> =
            mapOf("awg" to awg, "xray" to DesktopSingBoxTunnelController(ControlPaths.appDataDir))

        // An earlier helper could have left the kill switch behind.
        val killSwitch = OwnedKillSwitch().also { ks -> runCatching { ks.sweepLeftover() } }

        // On exit, stop every engine and disarm the kill switch.
        Runtime.getRuntime().addShutdownHook(
            Thread {
                // Each stop is wrapped separately, so one failing engine cannot skip the others or
                // the kill switch disarm.
                engines.values.forEach { runCatching { it.stop() } }
                runCatching { killSwitch.disarm() }
            },
        )

        lateinit var server: TunnelControlServer

        // Background updates are only available on Windows and Linux.
        val updater = (
            ServiceUpdater.takeIf { DesktopPlatform.isWindows() || DesktopPlatform.isLinux() }
                ?.let { u -> runCatching { u.forThisMachine(DesktopBuildConfig.VERSION_CODE) { server.liveTunnel() } } }
                ?.onFailure { AppLog.w(TAG, "background updates unavailable", it) }
                ?.getOrNull()
        )
        server = TunnelControlServer(engines, killSwitch, updates = updater)
        // Start polling only once the server can report back.
        updater?.start()

        server.start()
    }

    /**
     * Disconnect the running helper and leave, within a hard time limit.
     */
    fun stop() {
        // Stop writes to its own log file under the shared data directory.
        DesktopLogging.install(File(DesktopPaths.sharedDataDir, "logs/service-stop.log"))

        val t0 = System.currentTimeMillis()
        // runWithin returns false when the 60000 ms hard limit runs out before the stop finishes.
        val stopCompletedInTime = ServiceStop(
            selfPid = ProcessHandle.current().pid(),
            snapshot = ::processSnapshot,
            isAlive = { pid -> ProcessHandle.of(pid).map { it.isAlive }.orElse(false) },
            askShutdown = { TunnelControlClient(SHUTDOWN_ASK_MS).shutdown() },
            kill = { pid -> ProcessHandle.of(pid).map { it.destroyForcibly() }.orElse(false) },
            sweep = {
                runCatching { WindowsDnsGuard.sweepLeftover() }

                // Best effort: lift the kill switch so the user is not left offline.
                runCatching { OwnedKillSwitch().disarm() }
                    .onSuccess { report ->
                        AppLog.i(TAG, "stop: kill switch disarm -> removed ${report.removed}, left ${report.leftInPlace}")
                    }
            },
        ).runWithin(HARD_LIMIT_MS)
        // " (cut short)" is appended only when runWithin hit the hard limit.
        AppLog.i(TAG, "stop: helper leaving after ${System.currentTimeMillis() - t0} ms" + if (stopCompletedInTime) "" else " (cut short)")
    }

    /**
     * Every process visible from here, with its parent, command and session.
     */
    fun processSnapshot(): List<ProcessEntry> =
        ProcessHandle.allProcesses().map { process ->
            ProcessEntry(
                pid = process.pid(),
                parentPid = process.parent().map { it.pid() }.orElse(null),
                command = process.info().command().orElse(null),
                session = sessionOf(process.pid()),
            )
        }.toList()

    /**
     * The pid's Windows session id, or null when it cannot be read.
     */
    private fun sessionOf(pid: Long): Int? {
        val session = IntByReference()
        // Returns null whenever the Kernel32 call reports failure, or kernel32 is absent (off Windows).
        return runCatching { if (Kernel32.INSTANCE.ProcessIdToSessionId(pid.toInt(), session)) session.value else null }.getOrNull()
    }
}
