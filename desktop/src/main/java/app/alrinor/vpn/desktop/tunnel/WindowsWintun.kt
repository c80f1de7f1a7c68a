package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.desktop.DesktopPlatform
import app.alrinor.vpn.logging.AppLog
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import java.util.UUID
import kotlin.io.readText

/**
 * Asks the wintun driver to sweep orphaned adapters, removes leftover adapters squatting the
 * tunnel name, and forwards the DLL's log messages to [AppLog].
 */
object WindowsWintun {
    private const val TAG = "WinWintun"
    private const val LOG_LEVEL_WARN = 1

    private interface WintunDll : Library {
        fun WintunOpenAdapter(name: WString): Pointer?
        fun WintunCloseAdapter(adapter: Pointer?)
        fun WintunSetLogger(logger: Logger?)
    }

    private fun interface Logger : Callback {
        fun invoke(level: Int, timestamp: Long, message: Pointer?)
    }

    interface Api {
        fun openAdapter(name: String): Pointer?
        fun closeAdapter(handle: Pointer)
    }

    /** The callback handed to WintunSetLogger; held here so it stays referenced while the DLL uses it. */
    @Volatile
    private var logger: Logger? = null

    /** Loads wintun.dll, trying the bundled copy first and then the library search path. */
    private val nativeApi: Api? by lazy {
        if (!DesktopPlatform.isWindows) return@lazy null
        val names = buildList {
            // Only an existing bundled file is tried by absolute path; the bare name then falls
            // back to the library search path.
            NativeBinaries.wintun.takeIf { it.isFile }?.let { add(it.absolutePath) }
            add("wintun")
        }
        // Names are tried in order and the first that loads wins; a load failure only moves on to
        // the next name.
        val dll = names.firstNotNullOfOrNull { name ->
            runCatching { Native.load(name, WintunDll::class.java) }.getOrNull()
        } ?: return@lazy run {
            AppLog.w(TAG, "wintun.dll did not load — nothing will sweep orphaned adapters")
            null
        }
        logger = Logger { level, timestamp, message ->
            runCatching {
                val text = message?.getWideString(0)?.trim().orEmpty()
                if (text.isNotEmpty()) {
                    // Levels at or above LOG_LEVEL_WARN log as warnings and level 0 as info.
                    if (level >= LOG_LEVEL_WARN) AppLog.w(TAG, "wintun: $text") else AppLog.i(TAG, "wintun: $text")
                }
            }
        }
        runCatching { dll.WintunSetLogger(logger) }
            .onFailure { AppLog.w(TAG, "wintun: could not attach the DLL logger — the sweep will report nothing") }
        object : Api {
            override fun openAdapter(name: String): Pointer? = dll.WintunOpenAdapter(WString(name))
            override fun closeAdapter(handle: Pointer) = dll.WintunCloseAdapter(handle)
        }
    }

    /** Opens a randomly named probe adapter so the driver sweeps orphaned adapters. Returns false
     * off Windows, when the DLL is unavailable, or when the call fails. */
    fun sweepOrphanedAdapters(reason: String): Boolean = sweep(DesktopPlatform.current, nativeApi, reason)

    /**
     * Sweeps now and, if that could be requested, once more after [RETRY_DELAY_MS] on a daemon
     * thread for an adapter that was still being torn down.
     */
    fun sweepAfterEngineExit(reason: String) {
        // A false result (off Windows, no DLL, failed call) starts no retry thread.
        if (!sweepOrphanedAdapters(reason)) return
        Thread({
            // Also swallows an interrupted sleep, so the daemon thread just ends.
            runCatching {
                Thread.sleep(RETRY_DELAY_MS)
                sweepOrphanedAdapters("$reason (retry after ${RETRY_DELAY_MS}ms)")
            }
        }, "wintun-sweep-retry").apply { isDaemon = true }.start()
    }

    /**
     * Removes, via `pnputil /remove-device`, the device nodes of the wintun adapters whose alias
     * belongs to [tunnelIf]. Returns the normalised guids of the adapters still holding the name
     * (empty = free). Windows-only; a failure is logged and yields an empty set.
     */
    fun removeLeftoverAdapters(tunnelIf: String, reason: String): Set<String> {
        if (!DesktopPlatform.isWindows) return emptySet()
        return runCatching {
            val family = WindowsNetwork.listAdapters(tunnelIf)
            val victims = devicesToRemove(tunnelIf, family)
            // Both sets come from normalizeGuid, so with no victims this is empty too.
            if (victims.isEmpty()) return@runCatching familyGuids(tunnelIf, family)
            AppLog.i(TAG, "wintun: ${victims.size} leftover adapter(s) squatting '$tunnelIf' ($reason): " +
                family.joinToString { "${it.alias} if=${it.ifIndex} ${it.status}" })
            // removeDevice catches its own failures, so one failing device does not stop the
            // others.
            victims.forEach(::removeDevice)
            // Success is judged by listing the adapters again, not by pnputil's exit code.
            var left = familyGuids(tunnelIf, WindowsNetwork.listAdapters(tunnelIf))
            if (left.isNotEmpty()) {
                /* pnputil can return before the adapter is gone: re-check once after a short delay. */
                Thread.sleep(RECHECK_DELAY_MS)
                left = familyGuids(tunnelIf, WindowsNetwork.listAdapters(tunnelIf))
            }
            if (left.isEmpty()) {
                AppLog.i(TAG, "wintun: leftover adapters removed, the name '$tunnelIf' is free again ($reason)")
            } else {
                AppLog.w(TAG, "wintun: '$tunnelIf' is still held by ${left.size} adapter(s) " +
                    "after pnputil ($reason) — this session will not configure them")
            }
            left
        }.getOrElse { e ->
            AppLog.w(TAG, "wintun: leftover adapter removal failed ($reason)", e)
            emptySet()
        }
    }

    /** PnP instance ids of the adapters belonging to [tunnelIf]. */
    internal fun devicesToRemove(tunnelIf: String, adapters: List<WindowsNetwork.AdapterCandidate>): List<String> =
        familyOf(tunnelIf, adapters).mapNotNull { pnpInstanceId(it.guid) }.distinct()

    /** Normalised guids of the adapters belonging to [tunnelIf]; see [normalizeGuid]. */
    internal fun familyGuids(tunnelIf: String, adapters: List<WindowsNetwork.AdapterCandidate>): Set<String> =
        familyOf(tunnelIf, adapters).mapNotNull { normalizeGuid(it.guid) }.toSet()

    /** The adapters whose alias is [tunnelIf] or one of its numbered variants. */
    private fun familyOf(tunnelIf: String, adapters: List<WindowsNetwork.AdapterCandidate>) =
        adapters.filter { WindowsNetwork.nameSuffix(tunnelIf, it.alias) != null }

    /** The PnP instance id of the wintun adapter with [guid], or null when [guid] is not a guid. */
    internal fun pnpInstanceId(guid: String): String? =
        normalizeGuid(guid)?.let { "$WINTUN_ENUMERATOR\\$it" }

    /** [raw] as an upper-case guid in braces, or null when it is not a guid. */
    internal fun normalizeGuid(raw: String): String? {
        // Braces and spaces are optional, e.g. " {abcdef01-2345-6789-abcd-ef0123456789} " becomes
        // "{ABCDEF01-2345-6789-ABCD-EF0123456789}".
        val g = raw.trim().removePrefix("{").removeSuffix("}").trim()
        if (!GUID_PATTERN.matches(g)) return null
        return "{${g.uppercase()}}"
    }

    /** Runs `pnputil /remove-device` for [instanceId] and logs its exit code and output. */
    private fun removeDevice(instanceId: String) {
        val outcome = runCatching {
            val process = ProcessBuilder("pnputil", "/remove-device", instanceId)
                .redirectErrorStream(true)
                .start()
            // Output is read to the end before waitFor so a full pipe cannot stall pnputil; stderr
            // is merged in.
            val text = process.inputStream.bufferedReader().readText()
            process.waitFor()
            /* Collapsed so the multi-line output fits on one log line. */
            "exit=${process.exitValue()} " + text.replace(Regex("\\s+"), " ").trim()
        }.getOrElse { "could not run pnputil: ${it.javaClass.simpleName}" }
        // Capped at 240 characters to keep the log line bounded.
        AppLog.i(TAG, "wintun: pnputil /remove-device $instanceId -> ${outcome.take(240)}")
    }

    /**
     * Bare 8-4-4-4-12 hex form; normalizeGuid strips the braces before matching.
     */
    private val GUID_PATTERN = Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")

    /**
     * The platform and Api are parameters, so any combination can be passed in.
     */
    internal fun sweep(os: DesktopPlatform.Os, api: Api?, reason: String): Boolean {
        if (os != DesktopPlatform.Os.WINDOWS) return false
        val opener = api ?: return false
        return runCatching {
            // The open's result does not matter; close is called only when a handle comes back,
            // and the request counts either way.
            opener.openAdapter(probeName())?.let(opener::closeAdapter)
            AppLog.i(TAG, "wintun: orphaned adapter sweep requested ($reason)")
            true
        }.getOrElse { e ->
            AppLog.w(TAG, "wintun: sweep could not be requested ($reason)", e)
            false
        }
    }

    /**
     * A fresh random UUID each call, e.g. PROBE_PREFIX plus 36 characters, so the probe never
     * matches an existing adapter.
     */
    internal fun probeName(): String = "$PROBE_PREFIX${UUID.randomUUID()}"

    const val PROBE_PREFIX = "alrinor-wintun-sweep-"
    /** Delay before the second sweep in [sweepAfterEngineExit]. */
    const val RETRY_DELAY_MS = 3_000L
    const val WINTUN_ENUMERATOR = "SWD\\WINTUN"
    /** Delay before re-checking the adapters after pnputil. */
    const val RECHECK_DELAY_MS = 500L
}
