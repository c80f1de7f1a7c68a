package app.alrinor.vpn.desktop.update

import app.alrinor.vpn.desktop.DesktopPaths
import java.io.DataInputStream
import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit

/**
 * Linux backend of the desktop update. The install runs as a transient systemd unit (systemd-run):
 *  - dpkg when present (deb), otherwise data.tar is extracted from the deb and /opt/alrinor-vpn is swapped;
 *  - open UI copies are closed and later reopened in the user's session (systemd-run --machine=<user>@.host);
 *  - activeConsoleSession is always null here.
 */
internal object LinuxUpdateNative : UpdatePlatform, FolderSecurity {
    val hasDpkg: Boolean get() = File("/usr/bin/dpkg").canExecute()

    /** Environment variables needed to open the GUI in the user's graphical session. */
    private val SESSION_ENV = setOf(
        "DISPLAY", "WAYLAND_DISPLAY", "XAUTHORITY", "XDG_SESSION_TYPE",
        "XDG_CURRENT_DESKTOP", "DBUS_SESSION_BUS_ADDRESS",
    )

    /** Folder where the session environment of closed UI copies is kept until relaunch. */
    private val uiEnvDir: File get() = File(DesktopPaths.sharedDataDir, "updates")

    /** The jpackage launcher of the installed app, if it is executable. */
    private val launcher: File?
        get() {
            val p = System.getProperty("jpackage.app-path") ?: return null
            return File(p).takeIf { it.canExecute() }
        }

    override fun read(dir: File): AclSnapshot? = runCatching {
        val path = dir.toPath()
        val uid = Files.getAttribute(path, "unix:uid", LinkOption.NOFOLLOW_LINKS) as Int
        val mode = Files.getAttribute(path, "unix:mode", LinkOption.NOFOLLOW_LINKS) as Int
        // root is reported with the SID "S-1-5-18".
        val owner = if (uid == 0) "S-1-5-18" else "uid:$uid"
        val allows = buildList {
            add(AclSnapshot.AllowAce(owner, GENERIC_ALL))
            // 0x38 is the group bits. Shifting by 3 lets mask test the group write bit, so mode
            // 750 gives READ for the group.
            if (mode and 0x38 != 0) add(AclSnapshot.AllowAce("group", mask(mode shr 3)))
            if (mode and 0x7 != 0) add(AclSnapshot.AllowAce("others", mask(mode)))
        }
        // Protected only when group and others have no bits, e.g. mode 700.
        AclSnapshot(owner, (mode and 0x3F) == 0, allows)
    }.getOrNull()

    override fun createRestricted(dir: File): Boolean = runCatching {
        // Fails with false when the folder already exists.
        Files.createDirectory(dir.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
        true
    }.getOrDefault(false)

    override fun isReparsePoint(path: File): Boolean = Files.isSymbolicLink(path.toPath())

    override fun lockForInstall(file: File): AutoCloseable? = runCatching {
        val path = file.toPath()
        val channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
        // Refuses the lock when any part of the path resolves elsewhere, such as a symlinked
        // parent folder. The returned open channel is what the caller closes to release the lock.
        if (path.toRealPath() != path.toAbsolutePath().normalize()) { channel.close(); null } else channel
    }.getOrNull()

    /** uids of users that have an open GUI copy. */
    override fun uiSessions(): List<Int> = uiProcesses().map { it.second }.distinct()

    /**
     * Saves the session environment of each open UI copy to [uiEnvDir] for the later relaunch,
     * then kills the copy forcibly. Returns immediately.
     */
    override fun closeUi() {
        uiProcesses().forEach { (p, uid) ->
            runCatching {
                val env = File("/proc/${p.pid()}/environ").readText()
                    .split('\u0000')
                    .filter { it.substringBefore('=') in SESSION_ENV && !it.contains('\n') }
                File(uiEnvDir, "ui-env-$uid").writeText(env.joinToString("\n"))
            }
            // The copy is killed even when saving its environment failed.
            runCatching { p.destroyForcibly() }
        }
    }

    override fun launchInstaller(msi: File, log: File): Long? {
        val unit = "alrinor-update-${System.currentTimeMillis()}"
        val cmd = if (hasDpkg) {
            // The "sh" argument becomes $0 of the script, so the deb path is $1 and the log is $2.
            listOf("systemd-run", "--unit=$unit", "--collect", "--quiet", "/bin/sh", "-c", DPKG_SCRIPT, "sh", msi.absolutePath, log.absolutePath)
        } else {
            // Without dpkg: extract data.tar from the deb and swap /opt/alrinor-vpn. The version is taken
            // from the file name (-<n>.deb); without data or version nothing is installed.
            val data = runCatching { extractDebData(msi) }.getOrNull()
            // "alrinor-42.deb" gives "42".
            val remote = DEB_VERSION.find(msi.name)?.groupValues?.get(1)
            if (data == null || remote == null) {
                log.writeText("no data.tar in ${msi.name} (or no version in its name) — not installing\n")
                return null
            }
            listOf("systemd-run", "--unit=$unit", "--collect", "--quiet", "/bin/sh", "-c", TAR_SCRIPT, "sh", data.absolutePath, log.absolutePath, remote)
        }
        if (!run(*cmd.toTypedArray())) return null
        // MainPID of the transient unit, i.e. the shell running the script.
        return capture("systemctl", "show", "--property=MainPID", "--value", unit)?.trim()?.toLongOrNull()?.takeIf { it > 0 }
    }

    /** Extracts data.tar* from the deb (ar archive) into the deb's folder. */
    internal fun extractDebData(deb: File): File? {
        DataInputStream(deb.inputStream().buffered()).use { input ->
            if (String(ByteArray(8).also(input::readFully), Charsets.US_ASCII) != "!<arch>\n") return null
            val header = ByteArray(60)
            // A short header read ends the scan, so a deb without a data.tar member gives null.
            while (input.read(header) == 60) {
                // The name field is 16 bytes. A trailing '/' after the name is dropped.
                val name = String(header, 0, 16, Charsets.US_ASCII).trim().removeSuffix("/")
                // The size is a decimal field of 10 bytes at offset 48. A non-numeric field stops
                // the scan.
                val size = String(header, 48, 10, Charsets.US_ASCII).trim().toLongOrNull() ?: return null
                if (name.startsWith("data.tar")) {
                    // deb members only have compression extensions (.xz/.zst/.gz); reject anything else
                    // so that no path separators or ".." can slip into the work file name.
                    if (!DATA_MEMBER.matches(name)) return null
                    val out = File(deb.parentFile, name)
                    out.outputStream().use { dst ->
                        val buffer = ByteArray(65536)
                        var left = size
                        while (left > 0) {
                            // Copies at most the buffer size or what remains of the member. A
                            // 100000-byte member is read as 65536 bytes, then 34464.
                            val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                            // A member shorter than its header says ends the extraction with null.
                            if (n < 0) return null
                            dst.write(buffer, 0, n)
                            left -= n
                        }
                    }
                    return out
                }
                // ar members are padded to an even length, so a 7-byte member is followed by one
                // pad byte and 8 bytes are skipped.
                input.skipNBytes(size + (size and 1)) // members are 2-byte aligned
            }
        }
        return null
    }

    /**
     * An unknown pid counts as not alive.
     */
    override fun isAlive(pid: Long): Boolean = ProcessHandle.of(pid).map { it.isAlive }.orElse(false)

    override fun launchUi(session: Int, reconnect: Boolean): Boolean {
        val bin = launcher ?: return false
        // --machine needs the user name, so the uid is resolved with id.
        val user = capture("id", "-nu", session.toString())?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        // The session environment saved by closeUi is read back and deleted right away.
        val envFile = File(uiEnvDir, "ui-env-$session")
        // A missing env file gives no --setenv options, and the UI is still launched.
        val setenv = runCatching { envFile.readLines() }.getOrDefault(emptyList())
            .filter { it.substringBefore('=') in SESSION_ENV }
            .map { "--setenv=$it" }
        envFile.delete()
        val cmd = buildList {
            add("systemd-run"); add("--user"); add("--machine=$user@.host"); add("--collect"); add("--quiet")
            addAll(setenv)
            add(bin.path); add("--after-update"); if (reconnect) add("--reconnect")
        }
        return run(*cmd.toTypedArray())
    }

    override fun activeConsoleSession(): Int? = null

    /** Running copies of the installed launcher, other than this process and the service, with their uids. */
    private fun uiProcesses(): List<Pair<ProcessHandle, Int>> {
        val bin = launcher?.path ?: return emptyList()
        val self = ProcessHandle.current().pid()
        return ProcessHandle.allProcesses()
            .filter { it.pid() != self && it.info().command().orElse(null) == bin && it.info().arguments().map { a -> !a.contains("--service") }.orElse(true) }
            .toList()
            .mapNotNull { p -> runCatching { p to (Files.getAttribute(Path.of("/proc/${p.pid()}"), "unix:uid") as Int) }.getOrNull() }
    }

    private fun run(vararg cmd: String): Boolean = runCatching {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Output is drained before waiting, so a full pipe cannot block the child.
        p.inputStream.bufferedReader().readText()
        // On timeout this returns false. exitValue is only read after the process has finished.
        p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0
    }.getOrDefault(false)

    private fun capture(vararg cmd: String): String? = runCatching {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        // Output is returned only on exit code 0 within 30 seconds, otherwise null.
        out.takeIf { p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0 }
    }.getOrNull()

    private fun mask(bits: Int): Int =
        if (bits and WRITE != 0) 0x100D0040 else READ

    private val DEB_VERSION = Regex("""-(\d+)\.deb$""")
    private val DATA_MEMBER = Regex("""data\.tar(\.[a-z0-9]+)?""")

    /** dpkg install; $1 = .deb path, $2 = log file. */
    private const val DPKG_SCRIPT =
        """dpkg -i "${'$'}1" > "${'$'}2" 2>&1; code=$?; echo "dpkg exit ${'$'}code" >> "${'$'}2"; [ ${'$'}code -eq 0 ] && systemctl restart alrinor-tunnel.service"""

    /**
     * Swap of /opt/alrinor-vpn with rollback: $1 = data.tar, $2 = log, $3 = remote version.
     * Only ./opt/alrinor-vpn is extracted into a work directory and validated before the swap.
     */
    private const val TAR_SCRIPT =
        """{ set -e; u=/opt/alrinor-vpn.update; rm -rf ${'$'}u; mkdir -p ${'$'}u; """ +
            """tar -xf "${'$'}1" -C ${'$'}u ./opt/alrinor-vpn; """ +
            """n=${'$'}u/opt/alrinor-vpn; test -x ${'$'}n/bin/AlriNorVPN; """ +
            """echo "${'$'}3" > ${'$'}n/.appimage-version; """ +
            """chown -R root:root ${'$'}n; chmod -R go-w ${'$'}n; """ +
            """rm -rf /opt/alrinor-vpn.old; mv /opt/alrinor-vpn /opt/alrinor-vpn.old; """ +
            """mv ${'$'}n /opt/alrinor-vpn || { mv /opt/alrinor-vpn.old /opt/alrinor-vpn; exit 1; }; """ +
            """rm -rf /opt/alrinor-vpn.old ${'$'}u "${'$'}1"; } > "${'$'}2" 2>&1; """ +
            """code=$?; echo "tar exit ${'$'}code" >> "${'$'}2"; [ ${'$'}code -eq 0 ] && systemctl restart alrinor-tunnel.service"""

    // ACE mask constants.
    private const val READ = 1
    private const val WRITE = 2
    private const val GENERIC_ALL = 0x10000000
}
