/*
 * Implements the Windows side of the updater: it reads and creates folder ACLs, detects reparse
 * points, and holds a read-sharing lock on an installer file. It also starts msiexec through WMI
 * via PowerShell, and finds, kills and relaunches the UI executable in interactive user sessions.
 * Native calls go through the JNA platform Kernel32 binding plus four small library interfaces
 * declared below, each loaded lazily on first use. launchInstaller builds a command line, hands a
 * script to runPowerShell and reads the pid back with parseCreateResult. launchUi needs uiExe, a
 * session token and an environment block, and releases the token and block in finally. Failures
 * mostly come back as null or false rather than exceptions.
 */
package app.alrinor.vpn.desktop.update

import app.alrinor.vpn.logging.AppLog
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.Base64
import java.util.concurrent.TimeUnit

// Windows implementation of the updater's folder-security and platform operations.
internal object WindowsUpdateNative : FolderSecurity, UpdatePlatform {

    /**
     * Parsed with SDDL_REVISION_1 by createRestricted into the descriptor that every directory it
     * creates receives, so editing this text changes the ACL of all such folders.
     */
    private const val RESTRICTED_SDDL = "D:P(A;OICI;FA;;;SY)(A;OICI;FA;;;BA)"
    private const val SDDL_REVISION_1 = 1
    /**
     * Bit of the descriptor's Control word that read reports as the snapshot's protected flag.
     */
    private const val SE_DACL_PROTECTED = 0x1000
    /**
     * AceFlags bit that read passes through, so a consumer can tell ACEs that only reach children
     * from ones that also apply to the folder itself.
     */
    private const val INHERIT_ONLY_ACE = 0x08
    private const val ACCESS_ALLOWED_ACE_TYPE = 0
    private const val ACCESS_DENIED_ACE_TYPE = 1
    private const val GENERIC_ALL = 0x10000000
    private const val FILE_ATTRIBUTE_REPARSE_POINT = 0x400
    private const val CREATE_UNICODE_ENVIRONMENT = 0x00000400
    private const val CREATE_NEW_PROCESS_GROUP = 0x00000200
    private const val CREATE_BREAKAWAY_FROM_JOB = 0x01000000
    private const val ERROR_ACCESS_DENIED = 5

    /**
     * Any exception while reading the descriptor yields null rather than a partial snapshot.
     * Denied ACEs are dropped and allowed ACEs keep their SID and mask. Any other ACE type is kept
     * as an allow entry with GENERIC_ALL under a synthetic "unknown-ace-N" SID, so a check over
     * allow entries treats it as full access. A missing DACL gives an empty list.
     */
    override fun read(dir: File): AclSnapshot? = runCatching {
        val sd = Advapi32Util.getFileSecurityDescriptor(dir, false)
        val allows = (sd.discretionaryACL?.getACEs() ?: emptyArray()).mapNotNull { ace ->
            val inheritOnly = (ace.AceFlags.toInt() and INHERIT_ONLY_ACE) != 0
            when (ace.AceType.toInt()) {
                // An allow-type ACE that is not an ACCESS_ACEStructure falls out through the safe
                // cast and is not listed.
                ACCESS_ALLOWED_ACE_TYPE -> (ace as? WinNT.ACCESS_ACEStructure)
                    ?.let { AclSnapshot.AllowAce(it.sidString, it.Mask, inheritOnly) }
                ACCESS_DENIED_ACE_TYPE -> null
                else -> AclSnapshot.AllowAce("unknown-ace-${ace.AceType}", GENERIC_ALL, inheritOnly)
            }
        }
        // The owner is null when the descriptor carries no owner SID.
        AclSnapshot(sd.owner?.sidString, (sd.Control.toInt() and SE_DACL_PROTECTED) != 0, allows)
    }.getOrNull()

    /**
     * Returns false when the SDDL cannot be converted, otherwise the CreateDirectory result, which
     * is false for instance when the directory already exists. The conversion allocates the
     * descriptor, and the finally block frees it with LocalFree after CreateDirectory has used it.
     */
    override fun createRestricted(dir: File): Boolean {
        val sd = PointerByReference()
        if (!advapi.ConvertStringSecurityDescriptorToSecurityDescriptorW(
                WString(RESTRICTED_SDDL), SDDL_REVISION_1, sd, null)
        ) return false
        return try {
            val attrs = WinBase.SECURITY_ATTRIBUTES().apply {
                // dwLength must hold the structure size in bytes for the attributes to be
                // accepted.
                dwLength = WinDef.DWORD(size().toLong())
                lpSecurityDescriptor = sd.value
                bInheritHandle = false
            }
            Kernel32.INSTANCE.CreateDirectory(dir.absolutePath, attrs)
        } finally {
            Kernel32.INSTANCE.LocalFree(sd.value)
        }
    }

    // The dos:attributes view reports the reparse flag directly, which covers junctions
    // as well as symbolic links.
    override fun isReparsePoint(path: File): Boolean = runCatching {
        // NOFOLLOW_LINKS makes the attribute come from the link itself, not its target. Any
        // failure, such as a missing path or a file system without the DOS view, becomes false
        // through getOrDefault.
        val attrs = Files.getAttribute(path.toPath(), "dos:attributes", LinkOption.NOFOLLOW_LINKS) as Int
        (attrs and FILE_ATTRIBUTE_REPARSE_POINT) != 0
    }.getOrDefault(false)

    // Read sharing only: writers and delete attempts fail while the handle is held.
    // Null also when the handle resolves to another path than the one asked for.
    override fun lockForInstall(file: File): AutoCloseable? {
        val handle = Kernel32.INSTANCE.CreateFile(
            file.absolutePath,
            WinNT.GENERIC_READ,
            WinNT.FILE_SHARE_READ,
            null,
            WinNT.OPEN_EXISTING,
            WinNT.FILE_ATTRIBUTE_NORMAL,
            null,
        )
        // An open failure, for example a missing file or an existing writer that conflicts with
        // read-only sharing, returns null.
        if (handle == null || handle == WinBase.INVALID_HANDLE_VALUE) return null
        val buf = CharArray(1024)
        // Flags 0 requests the normalized DOS form. The result is the length without the
        // terminator, or the required size when the buffer is too small, or 0 on failure.
        val n = k32.GetFinalPathNameByHandleW(handle, buf, buf.size, 0)
        // Only lengths 1 to 1023 are used, so a failure or an oversized path gives no target and a
        // null result. The \\?\ prefix is stripped, so \\?\C:\Temp\a.msi becomes C:\Temp\a.msi
        // before the case-insensitive comparison.
        val target = if (n in 1..<buf.size) String(buf, 0, n).removePrefix("\\\\?\\") else null
        val resolves = target?.equals(file.absoluteFile.normalize().path, ignoreCase = true) == true
        // The handle, and with it the lock, stays open until the returned AutoCloseable is closed.
        return if (resolves) {
            AutoCloseable { Kernel32.INSTANCE.CloseHandle(handle) }
        } else {
            Kernel32.INSTANCE.CloseHandle(handle)
            null
        }
    }

    /**
     * Returns null when the query fails, such as for an exited process; the pid is narrowed to Int
     * for the native call.
     */
    private fun sessionOf(pid: Long): Int? {
        val out = IntByReference()
        return if (Kernel32.INSTANCE.ProcessIdToSessionId(pid.toInt(), out)) out.value else null
    }

    // The ui executable sits two levels above the compose resources dir.
    private val uiExe: File? by lazy {
        // A missing property or a missing executable gives null; lazy, so the lookup happens once
        // per run.
        System.getProperty("compose.application.resources.dir")
            ?.let { File(it).parentFile?.parentFile?.resolve("AlriNorVPN.exe") }
            ?.takeIf { it.isFile }
    }

    // Processes running exactly the ui executable, in a non-zero session.
    private fun uiProcesses(): List<ProcessHandle> {
        val exe = uiExe ?: return emptyList()
        // The full command path must match case-insensitively, and a process without command info
        // never matches. A process whose session cannot be read counts as session 0 and is
        // excluded.
        return ProcessHandle.allProcesses().filter { p ->
            p.info().command().map { it.equals(exe.absolutePath, ignoreCase = true) }.orElse(false) &&
                (sessionOf(p.pid()) ?: 0) != 0
        }.toList()
    }

    override fun uiSessions(): List<Int> =
        uiProcesses().mapNotNull { sessionOf(it.pid()) }.distinct()

    override fun closeUi() {
        // Each kill is wrapped on its own so one failure does not stop the rest; nothing waits for
        // the processes to exit.
        uiProcesses().forEach { runCatching { it.destroyForcibly() } }
    }

    // msiexec is started through WMI Win32_Process.Create; the script prints
    // "<ReturnValue> <ProcessId>".
    override fun launchInstaller(msi: File, log: File): Long? {
        val msiexec = File(systemRoot(), "System32\\msiexec.exe").path
        // Quoting keeps paths with spaces intact; the msiexec switches give a silent install
        // without reboot and a verbose log at the given file.
        val command = "\"$msiexec\" /i \"${msi.absolutePath}\" /qn /norestart /l*v \"${log.absolutePath}\""
        // Inside a PowerShell single-quoted string a quote is written as ''.
        val script = "\$r = Invoke-CimMethod -ClassName Win32_Process -MethodName Create " +
            "-Arguments @{ CommandLine = '${command.replace("'", "''")}' }; \"\$(\$r.ReturnValue) \$(\$r.ProcessId)\""
        val out = runPowerShell(script) ?: return null
        // Null when PowerShell fails or times out, or when no output line reports ReturnValue 0.
        val pid = parseCreateResult(out)
        if (pid == null) AppLog.w(TAG, "msiexec launch refused: ${out.trim().take(500)}")
        return pid
    }

    /**
     * Multiline, so extra PowerShell lines are ignored. "0 4321\r\n" gives 4321; "2 0" gives null
     * because a non-zero ReturnValue means Create failed; digits too large for Long also give
     * null.
     */
    internal fun parseCreateResult(output: String): Long? =
        Regex("^0 (\\d+)\\s*$", RegexOption.MULTILINE).find(output)?.groupValues?.get(1)?.toLongOrNull()

    /**
     * A pid with no live process handle yields false.
     */
    override fun isAlive(pid: Long): Boolean = ProcessHandle.of(pid).map { it.isAlive }.orElse(false)

    internal const val AFTER_UPDATE_ARG = "--after-update"
    internal const val RECONNECT_ARG = "--reconnect"

    // Starts the ui in the given session with that session's user token.
    override fun launchUi(session: Int, reconnect: Boolean): Boolean {
        val exe = uiExe ?: return false
        val token = WinNT.HANDLEByReference()
        // Returns false when the session has no logged-on user token to query.
        if (!wts.WTSQueryUserToken(session, token)) return false
        val env = PointerByReference()
        // Without a user environment block the process gets a null environment.
        val envOk = userenv.CreateEnvironmentBlock(env, token.value, false)
        try {
            // For example "C:\...\AlriNorVPN.exe" --after-update --reconnect when reconnect is
            // true.
            val args = buildString {
                append('"').append(exe.absolutePath).append("\" ").append(AFTER_UPDATE_ARG)
                if (reconnect) append(' ').append(RECONNECT_ARG)
            }
            val inJob = CREATE_UNICODE_ENVIRONMENT or CREATE_NEW_PROCESS_GROUP
            // Try to break away from our job first; if that is denied, launch without breakaway.
            return createUiProcess(token, args, envOk, env, exe,
                inJob or CREATE_BREAKAWAY_FROM_JOB)
                || (Native.getLastError() == ERROR_ACCESS_DENIED &&
                    createUiProcess(token, args, envOk, env, exe, inJob))
        } finally {
            // Runs on every path once the token is held: the environment block is freed only if it
            // was created, and the token is always closed.
            if (envOk) userenv.DestroyEnvironmentBlock(env.value)
            Kernel32.INSTANCE.CloseHandle(token.value)
        }
    }

    // stderr is merged into stdout, which is read fully before waiting for the exit.
    internal fun runPowerShell(script: String): String? = runCatching {
        val ps = File(systemRoot(), "System32\\WindowsPowerShell\\v1.0\\powershell.exe").path
        // -EncodedCommand takes Base64 of UTF-16LE text, so the script needs no quoting on the
        // command line.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        val process = ProcessBuilder(ps, "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded)
            .redirectErrorStream(true).start()
        // Reading to the end first keeps the child from blocking on a full pipe; readText returns
        // only once the child closes its output.
        val out = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
        // After the output closes, a child that has not exited within 60 seconds is killed and
        // null returned; exceptions from start or read also give null.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return@runCatching null
        }
        out
    }.getOrNull()

    override fun activeConsoleSession(): Int? =
        k32.WTSGetActiveConsoleSessionId().takeIf { it != -1 && it != 0 }

    /**
     * A missing or blank SystemRoot falls back to the default Windows folder.
     */
    private fun systemRoot(): String = System.getenv("SystemRoot")?.takeIf { it.isNotBlank() } ?: "C:\\Windows"

    private fun createUiProcess(
        token: WinNT.HANDLEByReference, args: String, envOk: Boolean,
        env: PointerByReference, exe: File, flags: Int,
    ): Boolean {
        // cb must equal the structure size; lpDesktop names the interactive window station and
        // desktop so the UI appears to the user.
        val startup = StartupInfoW().apply { cb = size(); lpDesktop = WString("winsta0\\default") }
        val info = WinBase.PROCESS_INFORMATION()
        val ok = advapi.CreateProcessAsUserW(
            token.value, null, (args + '\u0000').toCharArray(), null, null, false,
            flags,
            if (envOk) env.value else null,
            WString(exe.parentFile.absolutePath), startup, info,
        )
        if (ok) {
            // Both handles are closed at once since only success is reported; closing them does
            // not stop the new process.
            Kernel32.INSTANCE.CloseHandle(info.hThread)
            Kernel32.INSTANCE.CloseHandle(info.hProcess)
        }
        return ok
    }

    // STARTUPINFOW layout with wide-string fields, in declaration order.
    @Structure.FieldOrder(
        "cb", "lpReserved", "lpDesktop", "lpTitle", "dwX", "dwY", "dwXSize", "dwYSize",
        "dwXCountChars", "dwYCountChars", "dwFillAttribute", "dwFlags", "wShowWindow",
        "cbReserved2", "lpReserved2", "hStdInput", "hStdOutput", "hStdError",
    )
    /**
     * Field order and types must follow the declared order exactly, or the native call reads
     * fields at the wrong offsets.
     */
    internal class StartupInfoW : Structure() {
        @JvmField var cb: Int = 0
        @JvmField var lpReserved: WString? = null
        @JvmField var lpDesktop: WString? = null
        @JvmField var lpTitle: WString? = null
        @JvmField var dwX: Int = 0
        @JvmField var dwY: Int = 0
        @JvmField var dwXSize: Int = 0
        @JvmField var dwYSize: Int = 0
        @JvmField var dwXCountChars: Int = 0
        @JvmField var dwYCountChars: Int = 0
        @JvmField var dwFillAttribute: Int = 0
        @JvmField var dwFlags: Int = 0
        @JvmField var wShowWindow: Short = 0
        @JvmField var cbReserved2: Short = 0
        @JvmField var lpReserved2: Pointer? = null
        @JvmField var hStdInput: Pointer? = null
        @JvmField var hStdOutput: Pointer? = null
        @JvmField var hStdError: Pointer? = null
    }

    // Own binding so CreateProcessAsUserW takes this file's StartupInfoW.
    private interface Advapi : Library {
        fun ConvertStringSecurityDescriptorToSecurityDescriptorW(
            sddl: WString, revision: Int, sd: PointerByReference, size: IntByReference?,
        ): Boolean

        fun CreateProcessAsUserW(
            token: WinNT.HANDLE, app: WString?, cmdLine: CharArray,
            processAttrs: Pointer?, threadAttrs: Pointer?, inheritHandles: Boolean,
            flags: Int, environment: Pointer?, currentDir: WString?,
            startupInfo: StartupInfoW, processInfo: WinBase.PROCESS_INFORMATION,
        ): Boolean
    }

    private interface Wts : Library {
        fun WTSQueryUserToken(session: Int, token: WinNT.HANDLEByReference): Boolean
    }

    private interface UserEnv : Library {
        fun CreateEnvironmentBlock(environment: PointerByReference, token: WinNT.HANDLE, inherit: Boolean): Boolean
        fun DestroyEnvironmentBlock(environment: Pointer): Boolean
    }

    // Extra kernel32 functions, loaded beside Kernel32.INSTANCE.
    private interface K32 : Library {
        /**
         * Returns the characters written without the terminator, or the size needed when the
         * buffer is too short; lockForInstall depends on this.
         */
        fun GetFinalPathNameByHandleW(handle: WinNT.HANDLE, buffer: CharArray, length: Int, flags: Int): Int
        fun WTSGetActiveConsoleSessionId(): Int
    }

    /**
     * Each binding is loaded on first use, so a missing DLL surfaces only when its method is first
     * called.
     */
    private val advapi: Advapi by lazy {
        Native.load("advapi32", Advapi::class.java)
    }
    private val k32: K32 by lazy {
        Native.load("kernel32", K32::class.java)
    }
    private val wts: Wts by lazy {
        Native.load("wtsapi32", Wts::class.java)
    }
    private val userenv: UserEnv by lazy {
        Native.load("userenv", UserEnv::class.java)
    }

    private const val TAG = "WindowsUpdateNative"
}
