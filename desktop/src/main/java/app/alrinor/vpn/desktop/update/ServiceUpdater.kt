package app.alrinor.vpn.desktop.update

import app.alrinor.vpn.api.PinnedUpdateChannel
import app.alrinor.vpn.api.dto.UpdateManifestResponse
import app.alrinor.vpn.desktop.DesktopPaths
import app.alrinor.vpn.desktop.DesktopPlatform
import app.alrinor.vpn.desktop.service.LiveTunnel
import app.alrinor.vpn.desktop.service.UpdateControl
import app.alrinor.vpn.desktop.service.UpdateStatusSnapshot
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json

/** The format of the updater's own files: unknown keys skipped, defaults written. */
internal val UPDATE_JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** The "direct" channel's manifest for this machine's platform. */
private suspend fun PinnedUpdateChannel.fetchDesktopManifest(): UpdateManifestResponse =
    api.appVersion(platform = DesktopPlatform.updatePlatform, channel = "direct")

private suspend fun PinnedUpdateChannel.fetchManifest(): UpdateManifestResponse = fetchDesktopManifest()

/**
 * Background updater running inside the desktop service: checks the update
 * manifest, downloads and verifies the installer package (sha256 and signer),
 * and hands it to the platform installer when [UpdatePolicy] allows it.
 *
 * The mechanics (manifest fetch, download, signer lookup, platform calls) are
 * passed in as parameters; [Companion.forThisMachine] wires them for Windows
 * (MSI) or Linux (deb).
 *
 * The [wake] queue is fed through [UpdateControl], so a "check now" request
 * runs the same check path as the periodic one.
 */
class ServiceUpdater(
    private val installedVersionCode: Int,
    private val folder: UpdateFolder,
    /** Fetches the update manifest. */
    private val fetchManifest: () -> UpdateManifestResponse,
    /** Downloads `url` into `target`, reporting progress. */
    private val download: (url: String, target: File, onProgress: (Float) -> Unit) -> Unit,
    /** Signing certificate SHA-256 of the file, or null if there is none. */
    private val authenticode: (File) -> String?,
    private val tunnel: () -> LiveTunnel?,
    private val platform: UpdatePlatform,
    private val log: (String) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
    /** Installer extension: msi on Windows, deb on Linux. */
    private val packageExt: String = "msi",
) : UpdateControl {

    private val dir get() = folder.dir
    private val settingsFile get() = File(dir, "settings.json")
    private val pendingFile get() = File(dir, "pending.json")
    private val resumeFile get() = File(dir, "update-resume.json")
    private fun msiFile(code: Int) = File(dir, "AlriNorVPN-$code.$packageExt")
    private fun msiLogFile(code: Int, attempt: Int) = File(dir, "msiexec-$code-$attempt.log")

    internal val wake = LinkedBlockingQueue<Boolean>()
    private val quiet = QuietMeter()

    @Volatile private var state: UpdateState = UpdateState.IDLE
    @Volatile private var stateVersion: String? = null
    @Volatile private var progress: Float? = null
    @Volatile private var autoUpdateCache = true
    @Volatile private var installAsked = false

    /**
     * Pid of an installer we started and have not seen exit. While it is
     * alive the worker changes nothing and deletes nothing.
     */
    @Volatile private var installerPid: Long? = null

    /** Next automatic check; the first one waits [FIRST_CHECK_DELAY_MS] after start. */
    private var nextCheckAt = 0L

    fun start() {
        Thread({
            onServiceStart()
            // Set after onServiceStart returns, so the first automatic check comes two minutes
            // after startup work ends.
            nextCheckAt = clock() + FIRST_CHECK_DELAY_MS
            while (true) {
                // poll returns null after TICK_MS with nothing queued, so null means a periodic
                // tick. An interrupt is also turned into null by runCatching.
                var asked: Boolean? = runCatching { wake.poll(TICK_MS, TimeUnit.MILLISECONDS) }
                    .getOrNull()
                // Coalesce every queued request into one: any install request wins.
                while (true) {
                    val more = wake.poll() ?: break
                    // Example: queued false, true, false gives true; a lone false stays false, so
                    // a check-only request never clears an install request.
                    asked = more || asked == true
                }
                // A failed tick is only logged, so the loop and its thread keep running.
                runCatching { runOnce(asked) }
                    .onFailure { log("tick failed: ${it.javaClass.simpleName}: ${it.message}") }
            }
        }, "service-updater").apply { isDaemon = true }.start()
    }

    /**
     * Queue a check if the worker is not already checking, downloading or
     * installing. While busy nothing new is queued; an install request is
     * remembered unless an install is already running.
     */
    override fun requestCheck(installNow: Boolean) {
        // State is read once, so the busy test and the log line see the same phase.
        val phase = state
        val busy = phase == UpdateState.CHECKING ||
            phase == UpdateState.DOWNLOADING ||
            phase == UpdateState.INSTALLING
        val what = if (installNow) "install" else "check"
        if (!busy) {
            log("control: $what requested")
            wake.offer(installNow)
            return
        }
        // An install asked during checking or downloading is picked up by runOnce once that
        // finishes. During installing it is dropped.
        if (installNow && phase != UpdateState.INSTALLING) {
            installAsked = true
        }
        log("control: $what requested — already ${phase.name.lowercase()}, nothing new started")
    }

    override fun setAutoUpdate(enabled: Boolean) {
        autoUpdateCache = enabled
        // The cache changes even when the folder cannot be prepared, so status() reflects the
        // request at once.
        if (!folder.ensure()) return
        writeSettings(readSettings().copy(autoUpdate = enabled))
        log("settings: auto update ${if (enabled) "on" else "off"}")
        // Enabling only wakes a check-only pass. It is not an install request.
        if (enabled) wake.offer(false)
    }

    override fun status(): UpdateStatusSnapshot {
        // DISABLED replaces IDLE only. A busy, ready or failed state is shown as is even with auto
        // update off.
        val shown = if (!autoUpdateCache && state == UpdateState.IDLE) UpdateState.DISABLED else state
        return UpdateStatusSnapshot(shown.name.lowercase(), stateVersion, autoUpdateCache, progress)
    }

    // ── the worker ───────────────────────────────────────────────────────────

    internal fun runOnce(asked: Boolean?) {
        val now = clock()
        val tunnel = tunnel()
        // Sampled before the installer test below, so the meter is fed on every tick.
        val quietMs = quiet.sample(tunnel?.trafficBytes, now)

        // Our own installer is still running: leave everything alone.
        installerPid?.let { pid ->
            if (platform.isAlive(pid)) {
                // A request made while our installer runs is discarded, not carried over to after
                // it exits.
                installAsked = false
                return
            }
        }

        // A false or null never clears an earlier install request.
        if (asked == true) installAsked = true

        if (!folder.ensure()) return
        val settings = readSettings()
        autoUpdateCache = settings.autoUpdate

        // Any explicit request checks even with auto update off. Periodic checks need auto update
        // on.
        if (asked != null || (settings.autoUpdate && now >= nextCheckAt)) {
            // Example: a failed manifest fetch at hour 0 is not retried before hour 6 unless
            // someone asks.
            nextCheckAt = now + CHECK_INTERVAL_MS // counted from the attempt, not from a success
            check(settings)
        }

        // With nothing downloaded, a pending install request has nothing to act on and is cleared.
        val pending = readPending() ?: run {
            installAsked = false
            return
        }
        // lastAttemptAtMs is 0 before the first attempt, so a fresh download skips this. Example:
        // last attempt 2 h ago gives a 4 h wait.
        if (pending.lastAttemptAtMs > 0 && now - pending.lastAttemptAtMs < RETRY_AFTER_MS && !installAsked) {
            return // failure cooldown; an install request cuts through it
        }
        // Recording the abandoned code stops check() from downloading the same version again.
        if (pending.attempts >= MAX_ATTEMPTS) {
            writeSettings(settings.copy(abandonedVersionCode = pending.versionCode))
            dropPending(pending, "gave up after ${pending.attempts} attempts")
            return
        }
        val decision = UpdatePolicy.decide(
            autoUpdate = settings.autoUpdate,
            asked = installAsked,
            forced = pending.forced,
            tunnelUp = tunnel != null,
            readyForMs = now - pending.readyAtMs,
            quietForMs = quietMs,
        )
        if (!decision.install) {
            // Logged only on entering READY, so a 30 s tick does not repeat the line.
            if (state != UpdateState.READY) {
                log("decision: ${pending.versionCode} ready, $decision (tunnel ${tunnel?.protocol ?: "down"}, quiet ${quietMs / 1000} s)")
            }
            setState(UpdateState.READY, pending.versionName)
            return
        }
        // Cleared first, so one request leads to at most one attempt.
        installAsked = false
        install(pending, decision, "tunnel ${tunnel?.protocol ?: "down"}, quiet ${quietMs / 1000} s")
    }

    private fun check(settings: UpdateSettings) {
        setState(UpdateState.CHECKING, null)
        val manifest = runCatching { fetchManifest() }
            .onFailure { log("check: manifest request failed: ${it.javaClass.simpleName}: ${it.message}") }
            .getOrElse {
                setState(UpdateState.IDLE, null)
                return
            }

        when (val chosen = UpdateSelection.select(manifest, installedVersionCode)) {
            is UpdateSelection.Result.Skip -> {
                log("check: ${chosen.reason}")
                setState(UpdateState.IDLE, null)
            }
            is UpdateSelection.Result.Install -> {
                val candidate = chosen.candidate
                // Only this exact version code is skipped. Any other release is downloaded
                // normally.
                if (candidate.versionCode == settings.abandonedVersionCode) {
                    log("check: ${candidate.versionCode} failed to install $MAX_ATTEMPTS times before — skipping it, waiting for the next release")
                    setState(UpdateState.FAILED, candidate.versionName)
                    return
                }

                val kept = readPending()
                val file = msiFile(candidate.versionCode)
                // Reused only when version, sha256 and the file on disk all match. A build
                // republished with a new sha256 is fetched again.
                val verified = kept != null &&
                    kept.versionCode == candidate.versionCode &&
                    kept.sha256 == candidate.sha256 &&
                    file.isFile
                if (verified && kept != null) {
                    // forced can be raised on a kept download but is never lowered.
                    if (candidate.forced && !kept.forced) {
                        writePending(kept.copy(forced = true))
                    }
                    setState(UpdateState.READY, candidate.versionName)
                    return // already downloaded and verified
                }
                // Deletes the old version's package and pending.json before the new download
                // starts.
                if (kept != null) dropPending(kept, "superseded by ${candidate.versionCode}")

                setState(UpdateState.DOWNLOADING, candidate.versionName)
                // Set after setState, which resets progress to null.
                progress = 0f
                // Bytes land in a .part file, so the final name only ever holds a package that
                // passed verifyRelease.
                val target = File(dir, "AlriNorVPN-${candidate.versionCode}.$packageExt.part")
                val downloaded = runCatching {
                    // A late callback after the state has moved on cannot overwrite progress.
                    download(candidate.url, target) { p -> if (state == UpdateState.DOWNLOADING) progress = p }
                }.onFailure {
                    log("download: ${candidate.versionCode} failed: ${it.javaClass.simpleName}: ${it.message}")
                }.isSuccess
                if (downloaded && WindowsMsiInstaller.verifyRelease(target, candidate.sha256, candidate.signingCertSha256, authenticode)) {
                    // File.renameTo may fail when the destination already exists, so any leftover
                    // is removed first.
                    file.delete()
                    if (!target.renameTo(file)) {
                        log("download: could not move ${target.name} into place")
                        target.delete()
                        setState(UpdateState.FAILED, candidate.versionName)
                        return
                    }
                    // pending.json is written only after the verified package is at its final
                    // path. Its presence implies a verified file.
                    writePending(
                        PendingUpdate(
                            versionCode = candidate.versionCode,
                            versionName = candidate.versionName,
                            sha256 = candidate.sha256,
                            signingCertSha256 = candidate.signingCertSha256,
                            forced = candidate.forced,
                            readyAtMs = clock(),
                        ),
                    )
                    log("download: ${candidate.versionCode} (${candidate.versionName}) verified and ready${if (candidate.forced) ", forced" else ""}")
                    setState(UpdateState.READY, candidate.versionName)
                } else {
                    // Only the .part file is deleted on this path.
                    if (downloaded) log("download: ${candidate.versionCode} does not match the manifest's sha256/signature — deleted, not installing")
                    // Nothing is pending here, so the version is tried again at the next check.
                    target.delete()
                    setState(UpdateState.FAILED, candidate.versionName)
                }
            }
        }
    }

    /**
     * Hand the package to the installer:
     * 1. lock the file and re-verify it (sha256 and signer);
     * 2. write the resume file: which UI sessions to restart and whether the
     *    tunnel was up;
     * 3. count the attempt, close the UI and launch the installer;
     * 4. watch the installer on a separate thread, holding the lock until it
     *    exits or [LOCK_HOLD_MS] passes.
     */
    private fun install(pending: PendingUpdate, decision: InstallDecision, reason: String) {
        // Guards against reinstalling the running build or an older one.
        if (pending.versionCode <= installedVersionCode) {
            dropPending(pending, "not newer than installed $installedVersionCode")
            return
        }
        val msi = msiFile(pending.versionCode)
        // The lock is taken before verifying, so the check and the installer launch happen under
        // the same lock.
        val lock = if (!folder.ensure() || !msi.isFile) null else folder.lock(msi)
        if (lock == null) {
            dropPending(pending, "file missing or not lockable at its own path")
            return
        }
        // Verified again right before the bytes go to the installer.
        if (!WindowsMsiInstaller.verifyRelease(msi, pending.sha256, pending.signingCertSha256, authenticode)) {
            lock.close()
            dropPending(pending, "sha256/signature mismatch right before install")
            return
        }

        var lockHandedOff = false
        try {
            val uiSessions = platform.uiSessions()
            // A resume file left by an earlier attempt at the same version is merged in.
            val superseded = runCatching { UpdateResume.parse(resumeFile.readText(), clock()) }
                .getOrNull()
                ?.takeIf { it.toVersionCode == pending.versionCode }
            // Example: an earlier resume with sessions [1] and wasConnected true, plus current
            // sessions [1, 2] and no tunnel, gives [1, 2] and true.
            val resume = UpdateResume(
                uiSessions = ((superseded?.uiSessions.orEmpty()) + uiSessions).distinct(),
                wasConnected = superseded?.wasConnected == true || tunnel() != null,
                fromVersionCode = installedVersionCode,
                toVersionCode = pending.versionCode,
                writtenAtMs = clock(),
            )
            // Written before the UI closes and the installer starts, so the next service start can
            // restore the UI and connection.
            resumeFile.writeText(UPDATE_JSON.encodeToString(UpdateResume.serializer(), resume))

            val attempt = pending.attempts + 1
            // The attempt is counted before launch, so an attempt still counts if this process does
            // not survive the install.
            writePending(pending.copy(attempts = attempt, lastAttemptAtMs = clock()))
            log("install: ${pending.versionCode} ($decision: $reason), attempt $attempt; ui sessions ${resume.uiSessions}, connected ${resume.wasConnected}")
            setState(UpdateState.INSTALLING, pending.versionName)

            // The UI is closed only when sessions were found, and those are the ones relaunched on
            // failure.
            if (uiSessions.isNotEmpty()) platform.closeUi()

            val msiLog = msiLogFile(pending.versionCode, attempt)
            val pid = platform.launchInstaller(msi, msiLog)
            // The attempt count and lastAttemptAtMs stay written, so the retry cooldown applies to a
            // failed launch too.
            if (pid == null) {
                log("install: msiexec did not start — giving the user their UI back")
                lockHandedOff = true
                lock.close()
                resumeFile.delete()
                uiSessions.forEach { platform.launchUi(it, false) }
                setState(UpdateState.FAILED, pending.versionName)
                return
            }
            installerPid = pid
            log("install: msiexec pid $pid, log ${msiLog.path}")
            // Holds the lock while the installer runs, bounded by LOCK_HOLD_MS.
            Thread({
                // After LOCK_HOLD_MS the lock is released even if the installer still runs.
                // installerPid then stays set, and runOnce keeps waiting on it.
                val deadline = clock() + LOCK_HOLD_MS
                while (platform.isAlive(pid) && clock() < deadline) {
                    Thread.sleep(1_000)
                }
                lock.close()
                // Reported only when the installer is actually gone, not when the deadline ran out.
                if (!platform.isAlive(pid)) {
                    installerPid = null
                    onInstallerExited(pending.versionCode, pending.versionName, pid, msiLog)
                }
            }, "update-lock").apply { isDaemon = true }.start()
            lockHandedOff = true
        } catch (e: Throwable) {
            if (!lockHandedOff) lock.close()
            throw e
        }
    }

    /**
     * The installer exited while this service is still running, so the
     * update did not take. Exit code 1618 (another installation in progress)
     * is not counted as an attempt.
     */
    internal fun onInstallerExited(versionCode: Int, versionName: String, pid: Long, msiLog: File) {
        when (val code = MsiLog.exitCode(msiLog)) {
            // Example: attempts 2 becomes 1. lastAttemptAtMs is kept, so the cooldown still
            // applies unless an install is requested.
            MsiLog.ALREADY_RUNNING -> {
                log("install: msiexec $pid returned 1618 (another installation is in progress) — $versionCode not attempted, not counted")
                readPending()?.takeIf { it.versionCode == versionCode && it.attempts > 0 }
                    ?.let { writePending(it.copy(attempts = it.attempts - 1)) }
                // The UI comes back, but no reconnect is made from inside the running service.
                resumeAfterUpdate(allowReconnect = false)
                setState(UpdateState.READY, versionName)
            }
            else -> {
                log("install: msiexec $pid exited${code?.let { " with $it" } ?: ""} and this service is still running — $versionCode did not install")
                resumeAfterUpdate(allowReconnect = false)
                setState(UpdateState.FAILED, versionName)
            }
        }
    }

    // ── startup ──────────────────────────────────────────────────────────────

    /**
     * Settle the previous run before anything dials: apply a resume file,
     * clean up a pending update that is already installed, and, with auto
     * update on and the tunnel not up yet, retry a pending install whose
     * last attempt is older than [RETRY_AFTER_MS].
     */
    fun onServiceStart() {
        runCatching {
            if (!folder.ensure()) return@runCatching
            val settings = readSettings()
            autoUpdateCache = settings.autoUpdate
            resumeAfterUpdate()

            val pending = reconcilePending(settings) ?: return@runCatching
            if (!settings.autoUpdate) return@runCatching
            // A never-attempted update has lastAttemptAtMs 0, so this gap is large and it passes.
            if (clock() - pending.lastAttemptAtMs < RETRY_AFTER_MS) {
                log("start: ${pending.versionCode} was tried ${pending.attempts} time(s), last less than 6 h ago — not retrying on start")
                return@runCatching
            }

            // A start-time install happens only while the tunnel is down. Otherwise the worker's
            // policy decides later.
            if (tunnel() != null) return@runCatching
            install(pending, InstallDecision.NOW_DISCONNECTED, "service start, tunnel not up yet")
        }.onFailure {
            log("start: failed: ${it.javaClass.simpleName}: ${it.message}")
        }
    }

    /**
     * Returns the pending update still worth installing, or null. An update
     * not newer than the running build is cleaned up; one that already failed
     * [MAX_ATTEMPTS] times is abandoned.
     */
    private fun reconcilePending(settings: UpdateSettings): PendingUpdate? {
        val pending = readPending() ?: return null
        if (pending.versionCode <= installedVersionCode) {
            log("start: ${pending.versionCode} is installed (running $installedVersionCode) — cleaning up")
            dropPending(pending, "installed")
            return null
        }
        // Not attempted yet, so there is no installer log to mention.
        if (pending.attempts == 0) return pending // never attempted yet
        log("start: install of ${pending.versionCode} did not take after ${pending.attempts} attempt(s) — see ${msiLogFile(pending.versionCode, pending.attempts).path}")
        // Example with MAX_ATTEMPTS 3: after 1 or 2 attempts the update is kept, after 3 it is
        // abandoned.
        if (pending.attempts < MAX_ATTEMPTS) return pending
        writeSettings(settings.copy(abandonedVersionCode = pending.versionCode))
        dropPending(pending, "gave up after ${pending.attempts} attempts")
        setState(UpdateState.FAILED, pending.versionName)
        return null
    }

    /**
     * Consume the resume file once: relaunch the UI in each recorded session
     * (falling back to the active console session), reconnecting only if
     * allowed and the tunnel was up before the install.
     *
     * Synchronized: the startup path and the installer watcher thread both
     * call this.
     */
    @Synchronized
    private fun resumeAfterUpdate(allowReconnect: Boolean = true) {
        if (!resumeFile.isFile) return
        val text = runCatching { resumeFile.readText() }.getOrNull()
        // Deleted before parsing, so an unparsable file is not retried on every start.
        resumeFile.delete() // one-shot, even when it is unusable
        val resume = text?.let { UpdateResume.parse(it, clock()) }
        if (resume == null) {
            log("resume: file unreadable or stale — ignored")
            return
        }
        val reconnect = allowReconnect && resume.wasConnected
        log("resume: ${resume.fromVersionCode} -> ${resume.toVersionCode}, running $installedVersionCode; ui sessions ${resume.uiSessions}, reconnect $reconnect")
        for (session in resume.uiSessions) {
            // The console session is tried only when launching in the recorded session fails and
            // the console session is a different one.
            val launched = platform.launchUi(session, reconnect) ||
                platform.activeConsoleSession()
                    ?.takeIf { it != session }
                    ?.let { platform.launchUi(it, reconnect) }
                ?: false
            log("resume: ui in session $session -> ${if (launched) "launched" else "not launched"}")
        }
    }

    private fun dropPending(pending: PendingUpdate, why: String) {
        log("pending: dropping ${pending.versionCode} — $why")
        // Removes only this version's package file. A .part from another download is left alone.
        msiFile(pending.versionCode).delete()
        pendingFile.delete()
        setState(UpdateState.IDLE, null)
    }

    /**
     * Every state change clears progress. Only the download callback sets it again.
     */
    private fun setState(s: UpdateState, version: String?) {
        state = s
        stateVersion = version
        progress = null
    }

    /**
     * A missing or unparsable settings file yields defaults, and auto update is on by default.
     */
    private fun readSettings(): UpdateSettings = runCatching {
        UPDATE_JSON.decodeFromString(UpdateSettings.serializer(), settingsFile.readText())
    }.getOrDefault(UpdateSettings())

    private fun writeSettings(settings: UpdateSettings) {
        settingsFile.writeText(UPDATE_JSON.encodeToString(UpdateSettings.serializer(), settings))
    }

    private fun readPending(): PendingUpdate? {
        // An unparsable pending.json reads as no pending update but is left on disk.
        if (!pendingFile.isFile) return null
        return runCatching {
            UPDATE_JSON.decodeFromString(PendingUpdate.serializer(), pendingFile.readText())
        }.getOrNull()
    }

    private fun writePending(pending: PendingUpdate) {
        pendingFile.writeText(UPDATE_JSON.encodeToString(PendingUpdate.serializer(), pending))
    }

    companion object {
        /** Worker tick. */
        const val TICK_MS = 30_000L

        /** First manifest request after service start. */
        const val FIRST_CHECK_DELAY_MS = 2 * 60_000L

        /** Background manifest-check cadence. */
        const val CHECK_INTERVAL_MS = 6 * 3_600_000L

        /** Discard a newer build after this many failed install attempts. */
        const val MAX_ATTEMPTS = 3

        /** Cooldown between attempts at the same version. */
        const val RETRY_AFTER_MS = 6 * 3_600_000L

        /** How long the package lock is held while waiting for the installer to exit. */
        const val LOCK_HOLD_MS = 15 * 60_000L

        private const val PRODUCTION_API_BASE_URL = "https://api.vpn-provider.example/"

        /**
         * Builds the updater for this machine: MSI on Windows, deb on Linux.
         * The manifest base URL can be overridden machine-wide through the
         * `ALRINOR_API_BASE_URL` environment variable.
         */
        fun forThisMachine(installedVersionCode: Int, tunnel: () -> LiveTunnel?): ServiceUpdater {
            // Only Linux is detected. Every other system gets the MSI wiring.
            if (DesktopPlatform.isLinux) return forLinux(installedVersionCode, tunnel)
            val dataDir = DesktopPaths.sharedDataDir
            val log = UpdateLog(File(dataDir, "logs/update.log"), WindowsUpdateNative::isReparsePoint)
            val override = System.getenv("ALRINOR_API_BASE_URL")
                ?.takeIf { it.isNotBlank() }
            if (override != null) {
                log("config: manifest from $override (machine-level override, pins apply to production hosts only)")
            }
            val channel = PinnedUpdateChannel(override ?: PRODUCTION_API_BASE_URL)
            return ServiceUpdater(
                installedVersionCode = installedVersionCode,
                folder = UpdateFolder(File(dataDir, "updates"), WindowsUpdateNative, log),
                fetchManifest = { runBlocking { channel.fetchManifest() } },
                download = { url, target, progress -> WindowsMsiInstaller.download(channel.httpClient, url, target, progress) },
                authenticode = { WindowsMsiInstaller.authenticodeCertSha256(it) },
                tunnel = tunnel,
                platform = WindowsUpdateNative,
                log = log,
            )
        }

        /** The Linux variant: deb packages, no Authenticode signer. */
        private fun forLinux(installedVersionCode: Int, tunnel: () -> LiveTunnel?): ServiceUpdater {
            val dataDir = DesktopPaths.sharedDataDir
            val log = UpdateLog(File(dataDir, "logs/update.log"), LinuxUpdateNative::isReparsePoint)
            val override = System.getenv("ALRINOR_API_BASE_URL")
                ?.takeIf { it.isNotBlank() }
            if (override != null) {
                log("config: manifest from $override (machine-level override, pins apply to production hosts only)")
            }
            val channel = PinnedUpdateChannel(override ?: PRODUCTION_API_BASE_URL)
            return ServiceUpdater(
                installedVersionCode = installedVersionCode,
                folder = UpdateFolder(File(dataDir, "updates"), LinuxUpdateNative, log),
                fetchManifest = { runBlocking { channel.fetchDesktopManifest() } },
                download = { url, target, progress -> WindowsMsiInstaller.download(channel.httpClient, url, target, progress) },
                authenticode = { null },
                tunnel = tunnel,
                platform = LinuxUpdateNative,
                log = log,
                packageExt = "deb",
            )
        }
    }
}
