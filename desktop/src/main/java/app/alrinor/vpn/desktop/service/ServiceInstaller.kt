package app.alrinor.vpn.desktop.service

import app.alrinor.vpn.desktop.DesktopBuildConfig
import app.alrinor.vpn.desktop.DesktopPlatform
import app.alrinor.vpn.logging.AppLog
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * One-time registration of the tunnel service.
 *
 * **Windows** → WinSW EXE-wrapper, checked through `sc.exe`.
 * **Linux** → a systemd unit running this same binary in `--service`
 *   mode.
 * **macOS / others** → unsupported for now.
 *
 * Privileged actions on Linux go through [runElevated].
 *
 * Install checks: on Linux the unit file on disk is compared with the
 * expected one; on Windows the service's registered `binPath` is read
 * via `sc qc`.
 */
object ServiceInstaller {

    private const val TAG = "ServiceInstaller"
    private const val SERVICE_ID = "AlriNorVPNTunnel"
    private const val WRAPPER_NAME = "alrinor-tunnel-service.exe"

    /** `sc qc` field line, e.g.: `        BINARY_PATH_NAME   : "C:\...\x.exe" --service`. */
    private val IMAGE_PATH_LINE =
        Regex("""^\s*[^:]+:\s*"?(.+?\.exe)"?(\s.*)?$""", RegexOption.IGNORE_CASE)

    /** System-wide unit location. Fixed path — baking `jpackage.app-path`
     * into `ExecStart` is what binds the service to this binary. */
    private val LINUX_UNIT: File = File("/etc/systemd/system/alrinor-tunnel.service")

    /**
     * Installs the unit and runs `systemctl enable` and `restart` as part
     * of the same elevated session, so the tunnel is running right after
     * the install, not only after a reboot.
     */
    private val UNIT_SCRIPT =
        "install -m 644 \"\$1\" ${LINUX_UNIT.path}" +
            " && systemctl daemon-reload" +
            " && systemctl enable alrinor-tunnel.service" +
            " && systemctl restart alrinor-tunnel.service"

    /**
     * AppImage has no stable binary path — the runtime mounts it anew on
     * every launch. So the service installs its own copy into a fixed
     * directory, and `ExecStart` points at that.
     */
    private val LINUX_INSTALL_DIR: File = File("/opt/alrinor-vpn")
    private val LINUX_INSTALLED_LAUNCHER: File = File(LINUX_INSTALL_DIR, "bin/AlriNorVPN")

    /**
     * The version code of the AppImage build staged in [LINUX_INSTALL_DIR] —
     * the ordering between installed builds. A launcher owned by dpkg
     * counts as newer than any AppImage: an AppImage never replaces it.
     */
    private val APPIMAGE_STAMP = File(LINUX_INSTALL_DIR, ".appimage-version")

    /**
     * The AppImage install+service unit, as ONE elevated session: one
     * pkexec prompt. Stage in a sibling directory, swap it in with `mv`,
     * then restart the unit so the service runs the new code immediately.
     * Arguments: `$1` source dir, `$2` version code, `$3` unit file,
     * `$4` desktop entry.
     */
    private val APPIMAGE_SCRIPT = "set -e; " +
        "rm -rf ${LINUX_INSTALL_DIR.path}.new; " +
        "mkdir -p ${LINUX_INSTALL_DIR.path}.new; " +
        "cp -a \"\$1/bin\" \"\$1/lib\" ${LINUX_INSTALL_DIR.path}.new/; " +
        "echo \"\$2\" > ${LINUX_INSTALL_DIR.path}.new/.appimage-version; " +
        "chown -R root:root ${LINUX_INSTALL_DIR.path}.new; " +
        "chmod -R go-w ${LINUX_INSTALL_DIR.path}.new; " +
        "systemctl stop alrinor-tunnel.service 2>/dev/null || true; " +
        "rm -rf ${LINUX_INSTALL_DIR.path}; " +
        "mv ${LINUX_INSTALL_DIR.path}.new ${LINUX_INSTALL_DIR.path}; " +
        "install -m 644 \"\$4\" /usr/share/applications/alrinor-vpn-AlriNorVPN.desktop; " +
        "install -m 644 \"\$3\" ${LINUX_UNIT.path}; " +
        "systemctl daemon-reload; " +
        "systemctl enable alrinor-tunnel.service; " +
        "systemctl restart alrinor-tunnel.service"

    /** Command-line flag that runs the installer without any UI. */
    const val INSTALL_SERVICE_ARG = "--install-service"

    /** The resources directory of the PACKAGED app, or null outside a
     * packaged build (`./gradlew run`). */
    private fun resourcesDir(): File? {
        val path = System.getProperty("compose.application.resources.dir") ?: return null
        // Null when the property names something that is not a directory.
        return File(path).takeIf { it.isDirectory }
    }

    /** The WinSW wrapper bundled with THIS build, or null. */
    private fun ownWrapper(): File? =
        resourcesDir()?.let { File(it, WRAPPER_NAME) }?.takeIf { it.exists() }

    fun isInstalled(): Boolean = when {
        DesktopPlatform.isWindows -> runCatching {
            // `sc query` exits 0 only for an existing service. Off Windows this is always false.
            ProcessBuilder("sc", "query", SERVICE_ID)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor() == 0
        }.getOrDefault(false)
        else -> false
    }

    /**
     * The `BINARY_PATH_NAME` the service is registered with, or null
     * when `sc qc` can't answer (service gone, `sc` missing).
     */
    private fun registeredImagePath(): String? = runCatching {
        // Output is read to the end before waitFor so a full pipe can't block `sc`.
        val proc = ProcessBuilder("sc", "qc", SERVICE_ID).redirectErrorStream(true).start()
        val out = proc.inputStream.bufferedReader().readText()
        proc.waitFor()
        parseImagePath(out)
    }.getOrNull()

    /**
     * Extracts the executable path from the `sc qc SERVICE_ID` output.
     * Pure (no subprocess) so the matching logic is unit-testable;
     * `null` when no line carries an `.exe` path.
     */
    internal fun parseImagePath(scQcOutput: String): String? {
        // The first line with an `.exe` path wins, quoted or not, and trailing arguments are
        // dropped. For example, `BINARY_PATH_NAME : "C:\A\x.exe" --service` gives `C:\A\x.exe`.
        val raw = scQcOutput.lineSequence()
            .mapNotNull { IMAGE_PATH_LINE.find(it)?.groupValues?.get(1) }
            .firstOrNull() ?: return null
        return raw.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Is the registered executable THIS build's WinSW wrapper.
     * Canonical paths are compared with case folding — NTFS doesn't care
     * about case. If `canonicalPath` fails, falls back to `absolutePath`.
     */
    internal fun sameImage(registered: String, own: File): Boolean =
        canonicalOrAbsolute(File(registered)).equals(canonicalOrAbsolute(own), ignoreCase = true)

    /**
     * canonicalPath can throw an IOException; absolutePath never touches the disk.
     */
    private fun canonicalOrAbsolute(f: File): String =
        runCatching { f.canonicalPath }.getOrDefault(f.absolutePath)

    /**
     * Outcome of [ensureInstalled] — enough detail for the app to decide
     * whether to start the tunnel, and to tell the user why it didn't.
     */
    sealed interface Outcome {
        /** Already registered and, where it can be checked, on this build. */
        data object AlreadyInstalled : Outcome

        /** Just registered AND verified. */
        data object Installed : Outcome
        // No resources directory, no launcher, or the launcher is not executable.
        data object NotPackaged : Outcome
        data object Unsupported : Outcome

        /**
         * The service is registered, but on SOMEONE ELSE's executable — a
         * different install location or build. This is NOT fixed
         * automatically; the operator has to remove the other install
         * (`"<registeredPath>" uninstall` on Windows).
         */
        data class ForeignInstall(val registeredPath: String) : Outcome
        // reason is one of winsw_missing, elevation_declined, install_failed or
        // appimage_stage_failed.
        data class Failed(val reason: String) : Outcome
    }

    /**
     * Idempotent. If already registered — verifies that
     * `BINARY_PATH_NAME` points at THIS build's wrapper. If it matches —
     * [Outcome.AlreadyInstalled]. Otherwise — writes an install script and
     * runs it elevated (one UAC prompt).
     */
    fun ensureInstalled(): Outcome {
        if (DesktopPlatform.isLinux) return ensureInstalledLinux()
        if (!DesktopPlatform.isWindows) {
            AppLog.i(TAG, "установка службы туннеля не реализована на ${System.getProperty("os.name")}")
            return Outcome.Unsupported
        }
        if (isInstalled()) return verifyOwnImage()

        val res = resourcesDir() ?: return Outcome.NotPackaged
        // Only the installed app registers the service: its launcher sits
        // two levels above the resources directory.
        val ui = res.parentFile?.parentFile?.resolve("AlriNorVPN.exe")
        if (ui == null || !ui.exists()) return Outcome.NotPackaged
        val wrapper = File(res, WRAPPER_NAME).takeIf { it.exists() } ?: run {
            AppLog.w(TAG, "WinSW wrapper not found at ${File(res, WRAPPER_NAME).absolutePath}; cannot register service")
            return Outcome.Failed("winsw_missing")
        }
        val wintun = File(res, "native/windows-x64/wintun.dll")

        // The whole registration runs in ONE elevated session: copy
        // wintun.dll into System32, install and start the service.
        val script = File.createTempFile("fsvc-install", ".cmd")
        // CRLF line endings for cmd.exe. wintun.dll is copied only when this build ships it.
        script.writeText(
            "@echo off\r\n" +
                "if exist \"${wintun.absolutePath}\" copy /Y \"${wintun.absolutePath}\" \"%SystemRoot%\\System32\\wintun.dll\"\r\n" +
                "\"${wrapper.absolutePath}\" install\r\n" +
                "\"${wrapper.absolutePath}\" start\r\n",
        )
        // The file has to outlive the elevated run; with -Wait it is done before this method
        // returns.
        script.deleteOnExit()
        // Single quotes are doubled so the path stays one PowerShell literal.
        val quotedScript = script.absolutePath.replace("'", "''")
        // Start-Process with -Wait returns when the elevated script ends, but the script's own
        // exit code is not passed back. A zero exit here only means elevation was granted, so
        // success is confirmed by querying the service again below.
        val elevated = runCatching {
            ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-Command",
                "Start-Process -FilePath '$quotedScript' -Verb RunAs -Wait",
            ).start().waitFor() == 0
        }.getOrElse {
            AppLog.w(TAG, "elevation launch failed", it)
            false
        }
        if (!elevated) return Outcome.Failed("elevation_declined")
        return if (isInstalled()) {
            AppLog.i(TAG, "tunnel service registered")
            Outcome.Installed
        } else {
            Outcome.Failed("install_failed")
        }
    }

    /** Service already exists: check the binary path, not just presence. */
    private fun verifyOwnImage(): Outcome {
        // No wrapper next to the running jar — can't name the expected
        // binary (`./gradlew run`); leave as-is.
        val own = ownWrapper() ?: return Outcome.AlreadyInstalled
        // When `sc qc` gives no answer, the existing registration is accepted as is.
        val registered = registeredImagePath() ?: return Outcome.AlreadyInstalled
        if (sameImage(registered, own)) return Outcome.AlreadyInstalled
        AppLog.w(
            TAG,
            "служба $SERVICE_ID зарегистрирована на чужой образ: $registered, а эта сборка лежит в ${own.absolutePath}. " +
                "Интерфейс будет разговаривать со старой службой; перерегистрировать её автоматически нельзя — " +
                "снести чужую установку может только оператор (`\"$registered\" uninstall`, затем перезапуск этой сборки)",
        )
        return Outcome.ForeignInstall(registered)
    }

    // ─── Linux ────────────────────────────────────────────────────────

    /**
     * AppImage runs go through [installFromAppImage]. Otherwise the unit
     * for the jpackage launcher is written to a temp file and installed
     * by [UNIT_SCRIPT], which gets the temp path as a positional argument.
     */
    private fun ensureInstalledLinux(): Outcome {
        // An AppImage run takes precedence over a jpackage launcher.
        appImageDir()?.let { return installFromAppImage(it) }

        val launcher = System.getProperty("jpackage.app-path")
            ?.takeIf { File(it).canExecute() }
            ?: return Outcome.NotPackaged

        val unit = linuxUnit(launcher)
        if (LINUX_UNIT.isFile) {
            // An unreadable unit reads as "": it never equals [unit] and yields no ExecStart path,
            // so it gets replaced.
            val current = runCatching { LINUX_UNIT.readText() }.getOrDefault("")
            if (current == unit) return Outcome.AlreadyInstalled
            // A DIFFERENT unit is registered. If it points at ANOTHER
            // binary — leave it alone, as with a foreign Windows
            // registration. If it points at THIS binary, it is replaced.
            val registered = current.lineSequence()
                .firstOrNull { it.startsWith("ExecStart=") }
                ?.removePrefix("ExecStart=")
                ?.substringBefore(" --service")
                .orEmpty()
            if (registered.isNotEmpty() && registered != launcher) {
                AppLog.w(
                    TAG,
                    "юнит ${LINUX_UNIT.path} записан на чужой лаунчер: $registered, эта сборка — $launcher",
                )
                return Outcome.ForeignInstall(registered)
            }
        }

        val tmp = File.createTempFile("alrinor-tunnel", ".service")
        tmp.writeText(unit)
        tmp.deleteOnExit()

        val elevated = runElevated("pkexec", UNIT_SCRIPT, tmp.absolutePath)
        // A unit already matching [unit] means the script ran as root and a later step failed.
        if (!elevated) return Outcome.Failed(
            if (runCatching { LINUX_UNIT.readText() }.getOrDefault("") == unit) "install_failed" else "elevation_declined",
        )
        // Only the unit file's presence is checked, not its content.
        return if (LINUX_UNIT.isFile) {
            AppLog.i(TAG, "tunnel service registered (systemd)")
            Outcome.Installed
        } else {
            Outcome.Failed("install_failed")
        }
    }

    /** The AppImage mount — set by the runtime; null when not running from an AppImage. */
    private fun appImageDir(): File? {
        // Both APPIMAGE and APPDIR must be set, and APPDIR must hold an executable
        // `bin/AlriNorVPN`.
        if (System.getenv("APPIMAGE").isNullOrBlank()) return null
        return System.getenv("APPDIR")?.let(::File)?.takeIf { File(it, "bin/AlriNorVPN").canExecute() }
    }

    /**
     * The version code of the build staged in [LINUX_INSTALL_DIR]: null when
     * nothing is staged, [Int.MAX_VALUE] for a dpkg-owned or unstamped
     * install, 0 when the stamp can't be parsed.
     */
    private fun installedCode(): Int? = when {
        !LINUX_INSTALLED_LAUNCHER.canExecute() -> null
        ownedByDpkg() -> Int.MAX_VALUE
        // An unparseable stamp reads as 0, so any build replaces it.
        APPIMAGE_STAMP.isFile -> APPIMAGE_STAMP.readText().trim().toIntOrNull() ?: 0
        else -> Int.MAX_VALUE
    }

    /**
     * Will THIS session write into `/opt` — lets the UI warn before the
     * AppImage install starts. Uses the same test as [installFromAppImage].
     */
    fun appImageWillInstall(): Boolean {
        if (!DesktopPlatform.isLinux || appImageDir() == null) return false
        return (installedCode() ?: 0) < DesktopBuildConfig.VERSION_CODE
    }

    /**
     * Copies the AppImage's `bin/` and `lib/` into [LINUX_INSTALL_DIR]
     * and registers the systemd unit pointing at the installed binary,
     * all in one elevated call, then hands over to the installed copy.
     *
     * Never downgrades: an equal or newer build already in `/opt` is
     * launched instead.
     */
    private fun installFromAppImage(appDir: File): Outcome {
        val installed = installedCode()
        // A dpkg-owned or unstamped install reports Int.MAX_VALUE, so it always wins here.
        // relaunchInstalled() returns Nothing, so nothing after it in this branch runs.
        if (installed != null && installed >= DesktopBuildConfig.VERSION_CODE) {
            AppLog.i(
                TAG,
                "appimage: ${LINUX_INSTALL_DIR.path} already holds $installed — " +
                    "handing over to it",
            )
            relaunchInstalled() // does not return
        }

        // `bin/` and `lib/` are staged whole.
        val stage = File.createTempFile("alrinor-appimage", "").apply { delete(); mkdirs() }
        // deleteOnExit only removes an empty directory, so the explicit deleteRecursively calls
        // below do the real cleanup.
        stage.deleteOnExit()
        val copied = runCatching {
            ProcessBuilder("cp", "-a", File(appDir, "bin").path, File(appDir, "lib").path, stage.path)
                .redirectErrorStream(true).start().waitFor() == 0
        }.getOrDefault(false)
        if (!copied) {
            stage.deleteRecursively()
            return Outcome.Failed("appimage_stage_failed")
        }
        // The unit and desktop files are written into the stage directory too. The script copies
        // only `bin/` and `lib/` from `$1`, so they don't end up in the install directory.
        val (unit, desktop) = writeInstallFiles(stage)
        val ok = runElevated(
            "appimage install", APPIMAGE_SCRIPT, stage.path,
            DesktopBuildConfig.VERSION_CODE.toString(), unit.path, desktop.path,
        )
        // The stage is removed whatever the outcome. By now the script has copied what it needs.
        stage.deleteRecursively()
        // The script can exit 0 and still leave no executable launcher; that case is reported as
        // install_failed, not as declined elevation.
        if (!ok || !LINUX_INSTALLED_LAUNCHER.canExecute()) return Outcome.Failed(
            if (ok) "install_failed" else "elevation_declined",
        )
        AppLog.i(TAG, "appimage: installed ${DesktopBuildConfig.VERSION_CODE} into ${LINUX_INSTALL_DIR.path} " +
            "with the systemd service")
        // Close windows of the previously installed version before the
        // new one is started.
        stopInstalledUi()
        // The service already runs the new code; move the UI over to the
        // installed copy as well.
        relaunchInstalled()
    }

    /** Closes running UI instances of the installed launcher, except this
     * process. The service copy carries `--service` and is left alone. */
    private fun stopInstalledUi() {
        // Excluded so the process never kills itself.
        val mine = ProcessHandle.current().pid()
        val stale = ProcessHandle.allProcesses().filter { p ->
            val cmd = p.info()
            // A binary replaced on disk after the process started is reported with a " (deleted)"
            // suffix, which the APPIMAGE_SCRIPT swap causes, so the suffix is stripped before
            // comparing. When the arguments can't be read, the process counts as a UI instance.
            p.pid() != mine &&
                cmd.command().orElse("").removeSuffix(" (deleted)") == LINUX_INSTALLED_LAUNCHER.path &&
                cmd.arguments().map { args -> "--service" !in args }.orElse(true)
        }.toList()
        stale.forEach(ProcessHandle::destroy)
        // Each process gets up to 5 seconds to exit after the normal destroy request before it is
        // killed. The waits run one after another.
        stale.forEach { p ->
            runCatching { p.onExit().get(5, TimeUnit.SECONDS) }
                .onFailure { p.destroyForcibly() }
        }
        if (stale.isNotEmpty()) AppLog.i(TAG, "appimage: closed ${stale.size} window(s) of the previous version")
    }

    /** The two files the install moves into the system: the unit and
     * the menu entry. */
    private fun writeInstallFiles(dir: File): Pair<File, File> {
        // The unit runs the copy in the install directory, never the AppImage mount, which goes
        // away when the AppImage exits.
        val unit = File(dir, "alrinor-tunnel.service").apply {
            writeText(linuxUnit(LINUX_INSTALLED_LAUNCHER.path))
        }
        val desktop = File(dir, "alrinor-vpn-AlriNorVPN.desktop").apply {
            // trimIndent drops the trailing newline, so one is added back.
            writeText(
                """
                [Desktop Entry]
                Type=Application
                Name=AlriNorVPN
                Comment=AlriNor VPN desktop client
                Exec=${LINUX_INSTALLED_LAUNCHER.path}
                Icon=${LINUX_INSTALL_DIR.path}/lib/AlriNorVPN.png
                Terminal=false
                Categories=Network;
                StartupWMClass=AlriNorVPN
                """.trimIndent() + "\n",
            )
        }
        return unit to desktop
    }

    /**
     * Root is judged by the JVM's user.name only.
     */
    private fun isRoot(): Boolean = System.getProperty("user.name") == "root"

    /**
     * Runs [script] plus [args] as root — directly (already root) or
     * under `pkexec /bin/sh -c script sh …`. `stdin` is inherited so
     * pkexec can prompt on a terminal.
     */
    private fun runElevated(label: String, script: String, vararg args: String): Boolean =
        runCatching {
            val cmd = (if (isRoot()) emptyList() else listOf("pkexec")) +
                listOf("/bin/sh", "-c", script, "sh") + args
            val proc = ProcessBuilder(cmd)
                .redirectInput(ProcessBuilder.Redirect.INHERIT)
                .redirectErrorStream(true)
                .start()
            // Drained before waitFor, so a child that writes a lot can't stall on a full pipe. The
            // same output is then used for the failure log.
            val out = proc.inputStream.bufferedReader().use { it.readText() }
            val ok = proc.waitFor() == 0
            // Merged stdout and stderr, cut to 200 characters.
            if (!ok) AppLog.w(TAG, "$label: ${out.trim().take(200)}")
            ok
        }.getOrElse {
            AppLog.w(TAG, "$label: could not start: ${it.message}")
            false
        }

    /**
     * The command a user can run to install the service by hand: the
     * AppImage or the jpackage launcher with [INSTALL_SERVICE_ARG], under
     * sudo. Null off Linux or outside a packaged build.
     */
    fun linuxManualInstallCommand(): String? {
        if (!DesktopPlatform.isLinux) return null
        // The `.AppImage` file is preferred over the jpackage launcher, because the mount point
        // changes on every launch.
        val binary = System.getenv("APPIMAGE").takeUnless { it.isNullOrBlank() }
            ?: System.getProperty("jpackage.app-path")?.takeIf { File(it).canExecute() }
            ?: return null
        // Quoted so paths with spaces survive the shell.
        return "sudo \"$binary\" $INSTALL_SERVICE_ARG"
    }

    /**
     * `--install-service`: register the tunnel service WITHOUT any UI.
     *
     * Must run as root; otherwise it prints the command to run and
     * returns 1. Returns 2 off Linux, 0 on success.
     */
    fun installServiceFromCommandLine(): Int {
        if (!DesktopPlatform.isLinux) {
            // Exit code 2 means wrong platform; 1 means not root, not packaged, or a failed
            // install.
            println("$INSTALL_SERVICE_ARG is for Linux only")
            return 2
        }
        if (!isRoot()) {
            val manual = linuxManualInstallCommand() ?: "sudo <AlriNorVPN> $INSTALL_SERVICE_ARG"
            println("AlriNorVPN: run as root — $manual")
            return 1
        }

        // Removed in `finally`, including the early return for an unpackaged build.
        val work = File.createTempFile("alrinor-install", "").apply { delete(); mkdirs() }
        try {
            val appDir = appImageDir()
            val ok = if (appDir == null) {
                val launcher = System.getProperty("jpackage.app-path")
                    ?.takeIf { File(it).canExecute() }
                if (launcher == null) {
                    println("AlriNorVPN: not a packaged build — nothing to install")
                    return 1
                }
                val unit = File(work, "alrinor-tunnel.service").apply { writeText(linuxUnit(launcher)) }
                runElevated("unit install", UNIT_SCRIPT, unit.path)
            } else {
                val (unit, desktop) = writeInstallFiles(work)
                // Already root here, so runElevated skips pkexec and the script copies `bin/` and
                // `lib/` straight from the mount. The UI path copies into a stage directory first,
                // as the user.
                runElevated(
                    "appimage install", APPIMAGE_SCRIPT, appDir.path,
                    DesktopBuildConfig.VERSION_CODE.toString(), unit.path, desktop.path,
                )
            }
            println(
                if (ok) "AlriNorVPN: tunnel service installed — start the app as usual"
                else "AlriNorVPN: installation failed, see the output above",
            )
            return if (ok) 0 else 1
        } finally {
            work.deleteRecursively()
        }
    }

    /** Was [LINUX_INSTALLED_LAUNCHER] installed by dpkg. */
    private fun ownedByDpkg(): Boolean = runCatching {
        // Without dpkg-query, the launcher never counts as dpkg-owned.
        File("/usr/bin/dpkg-query").canExecute() && ProcessBuilder(
            "dpkg-query", "-S", LINUX_INSTALLED_LAUNCHER.path,
        ).redirectErrorStream(true).start().apply {
            // Output is drained so dpkg-query can't block. Only the exit code is used: 0 when some
            // package owns the path.
            inputStream.bufferedReader().use { it.readText() }
        }.waitFor() == 0
    }.getOrDefault(false)

    /**
     * Starts the installed launcher a few seconds from now and exits this
     * process. Prefers a `systemd-run --user` timer; falls back to a
     * detached `setsid` shell when that fails.
     */
    private fun relaunchInstalled(): Nothing {
        val launcher = LINUX_INSTALLED_LAUNCHER.path
        // The user manager doesn't get this session's display variables,
        // so they are passed to the new process explicitly.
        val env = SESSION_ENV.mapNotNull { key ->
            System.getenv(key)?.takeIf { it.isNotBlank() }?.let { "--setenv=$key=$it" }
        }
        // `--on-active=3` fires the launcher 3 seconds from now in the user manager, and
        // `--collect` unloads the transient unit afterwards. An exit code of 0 means the timer was
        // queued.
        val timer = runCatching {
            ProcessBuilder(
                listOf("systemd-run", "--user", "--on-active=3", "--timer-property=AccuracySec=100ms", "--collect", "--quiet") +
                    env + launcher,
            ).redirectErrorStream(true).start().waitFor() == 0
        }.getOrDefault(false)
        if (!timer) {
            val failure =
                runCatching {
                    // The launcher is passed as `$0` and started by `exec` after the same 3-second
                    // delay as the timer. setsid plus /dev/null input and discarded output keep it
                    // from depending on this process, which exits right after.
                    ProcessBuilder("setsid", "/bin/sh", "-c", "sleep 3; exec \"\$0\"", launcher)
                        .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start()
                }.exceptionOrNull()
            failure?.let { AppLog.w(TAG, "could not start $launcher: ${it.message}") }
        }
        // Exits even when neither start method worked; the failure is only logged.
        exitProcess(0)
    }

    /** Session variables forwarded to the relaunched UI; unset or blank
     * ones are skipped. */
    private val SESSION_ENV = listOf(
        "DISPLAY", "WAYLAND_DISPLAY", "XAUTHORITY",
        "XDG_SESSION_TYPE", "XDG_CURRENT_DESKTOP", "DBUS_SESSION_BUS_ADDRESS",
    )

    /**
     * The content of `alrinor-tunnel.service` for a concrete
     * [launcher]. `--service` selects the service branch of `main()`.
     */
    internal fun linuxUnit(launcher: String): String = """
        |[Unit]
        |Description=AlriNor VPN tunnel service
        |After=network-online.target
        |Wants=network-online.target
        |
        |[Service]
        |ExecStart=$launcher --service
        |Restart=on-failure
        |RestartSec=2
        |
        |[Install]
        |WantedBy=multi-user.target
        |""".trimMargin()
}
