package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.desktop.DesktopPlatform
import app.alrinor.vpn.logging.AppLog
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString

/**
 * Puts spawned engines under a Windows job object set to
 * `JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE`, so the OS kills them when the handle closes.
 *
 * The service owns that handle, so when the service dies the handle closes with the process and
 * every engine goes with it.
 *
 * Everything here fails open: if the job cannot be created or an engine cannot be assigned, the
 * caller is told and carries on.
 */
object WindowsJobObject {

    /**
     * Seam between the decision in adopt and kernel32, so that decision can run without Windows; a
     * null job means no job object exists and nothing is ever assigned.
     */
    interface Api {
        val job: Pointer?
        fun openProcess(pid: Long): Pointer?
        fun assign(job: Pointer, process: Pointer): Boolean
        fun closeHandle(handle: Pointer)
    }

    private interface Kernel32 : Library {
        fun CreateJobObjectW(attrs: Pointer?, name: WString?): Pointer?
        fun SetInformationJobObject(job: Pointer, infoClass: Int, info: Pointer, length: Int): Boolean
        fun AssignProcessToJobObject(job: Pointer, process: Pointer): Boolean
        fun OpenProcess(access: Int, inheritHandle: Boolean, pid: Int): Pointer?
        fun CloseHandle(handle: Pointer): Boolean
        fun GetLastError(): Int
    }

    private const val TAG = "WinJob"

    // Values from winnt.h.
    private const val JobObjectExtendedLimitInformation = 9
    private const val JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE = 0x2000
    private const val PROCESS_SET_QUOTA = 0x0100
    private const val PROCESS_TERMINATE = 0x0001

    // JOBOBJECT_EXTENDED_LIMIT_INFORMATION: LimitFlags follows two LARGE_INTEGER fields, so it
    // sits at offset 16. The structure is 144 bytes on x64 and 112 on x86, alignment padding
    // included. Only LimitFlags is ever set, so the rest is zero.
    private const val LimitFlagsOffset = 16L
    private const val StructSizeX64 = 144
    private const val StructSizeX86 = 112

    // Created once and kept for the process lifetime. Holding the one handle is what makes the
    // kill happen later.
    private val nativeApi: Api? by lazy { loadNative() }

    fun adopt(pid: Long, engine: String): Boolean =
        adopt(DesktopPlatform.current, nativeApi, pid, engine)

    /**
     * The decision behind [adopt], with the platform and the native layer injected.
     */
    internal fun adopt(os: DesktopPlatform.Os, api: Api?, pid: Long, engine: String): Boolean {
        if (os != DesktopPlatform.Os.WINDOWS) return false
        val lib = api ?: return false
        val job = lib.job ?: return false
        return runCatching {
            val handle = lib.openProcess(pid)
                ?: run {
                    AppLog.w(TAG, "$engine pid=$pid: cannot open the process — not assigned to the job")
                    // This returns from adopt itself, skipping the try below, because there is no
                    // handle to close.
                    return false
                }
            // The process handle is only needed for the assignment; the job handle is what must
            // stay open, so this one is closed whether or not the call succeeded.
            try {
                val assigned = lib.assign(job, handle)
                if (assigned) {
                    AppLog.i(TAG, "$engine pid=$pid assigned to the job — it will not outlive the service")
                } else {
                    AppLog.w(TAG, "$engine pid=$pid: not assigned to the job, a service crash will orphan it")
                }
                assigned
            } finally {
                lib.closeHandle(handle)
            }
        }.getOrElse { err ->
            AppLog.w(TAG, "$engine pid=$pid: adoption failed", err)
            false
        }
    }

    private fun loadNative(): Api? {
        if (!DesktopPlatform.isWindows) return null
        val lib = runCatching { Native.load("kernel32", Kernel32::class.java) }.getOrElse {
            AppLog.w(TAG, "kernel32 did not load — engines will stay outside the job")
            return null
        }
        val job = lib.CreateJobObjectW(null, null)
        // Failure can show up as null or as a pointer whose value is 0, so both are checked.
        if (job == null || Pointer.nativeValue(job) == 0L) {
            AppLog.w(TAG, "job object not created (error ${lib.GetLastError()})")
            return null
        }
        // A job without the kill flag would not end the engines, so it counts as no job at all.
        if (!configure(lib, job)) return null
        AppLog.i(TAG, "job object created: engines will be killed together with the service")
        return object : Api {
            override val job = job

            override fun openProcess(pid: Long): Pointer? {
                // These two access rights are what the assignment call needs; the pid is narrowed
                // to the Int the native signature takes.
                val handle = lib.OpenProcess(
                    PROCESS_SET_QUOTA or PROCESS_TERMINATE, false, pid.toInt(),
                )
                return if (handle == null || Pointer.nativeValue(handle) == 0L) null else handle
            }

            override fun assign(job: Pointer, process: Pointer): Boolean {
                val ok = lib.AssignProcessToJobObject(job, process)
                // The error code is read straight after the failing call, before another call can
                // overwrite it.
                if (!ok) AppLog.w(TAG, "AssignProcessToJobObject: error ${lib.GetLastError()}")
                return ok
            }

            override fun closeHandle(handle: Pointer) {
                lib.CloseHandle(handle)
            }
        }
    }

    private fun configure(lib: Kernel32, job: Pointer): Boolean {
        // The struct size follows the JVM's pointer width, e.g. POINTER_SIZE 8 gives 144 bytes.
        val size = if (Native.POINTER_SIZE == 8) StructSizeX64 else StructSizeX86
        // The native buffer is freed when the block ends, on success or failure.
        return Memory(size.toLong()).use { info ->
            info.clear()
            info.setInt(LimitFlagsOffset, JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE)
            val ok = lib.SetInformationJobObject(job, JobObjectExtendedLimitInformation, info, size)
            if (!ok) {
                AppLog.w(TAG, "cannot set KILL_ON_JOB_CLOSE on the job object (error ${lib.GetLastError()})")
            }
            ok
        }
    }
}
