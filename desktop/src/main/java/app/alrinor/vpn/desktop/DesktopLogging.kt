package app.alrinor.vpn.desktop

import app.alrinor.vpn.logging.AppLog
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.appendText

/**
 * Appends log lines to a file through [AppLog]'s sink hook.
 *
 * The previous sink keeps receiving every line, and each line is also
 * appended to [logFile].
 *
 * Best-effort by design: any I/O error drops the line rather than throwing.
 * Rotates at [MAX_BYTES] (keeps one `.1` backup) so the file cannot grow
 * without bound.
 */
object DesktopLogging {
    private const val MAX_BYTES = 512 * 1024L

    private val timestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    /** The capture file, `<appDataDir>/logs/ui.log`. */
    fun logFile(): File = File(DesktopPaths.appDataDir, "logs/ui.log")

    /**
     * Installs the capture sink. The previous sink is retained and invoked
     * first.
     */
    fun install(target: File = logFile()) {
        // Only a thrown error here leaves the existing sink untouched; mkdirs reporting false
        // still installs the sink.
        val file = runCatching {
            target.parentFile?.mkdirs()
            target
        }.getOrNull() ?: return

        val previous = AppLog.sink
        AppLog.sink = AppLog.Sink { level, tag, message, throwable ->
            previous.log(level, tag, message, throwable)
            runCatching {
                val trace = throwable?.let {
                    val sw = StringWriter()
                    it.printStackTrace(PrintWriter(sw))
                    "\n$sw"
                }.orEmpty()
                // Lock so lines written from different threads don't interleave within the file,
                // and so only one of them rotates it.
                synchronized(this) {
                    // length() is 0 for a missing file. Rotation happens once the file passes 524,288
                    // bytes, before the line that pushes it further is written.
                    if (file.length() > MAX_BYTES) {
                        val backup = File(file.parentFile, "${file.name}.1")
                        // Deleting the old backup first matters because renameTo onto an existing file
                        // fails on some platforms.
                        backup.delete()
                        file.renameTo(backup)
                    }
                    file.appendText("${LocalDateTime.now().format(timestamp)} [$level] $tag: $message$trace\n")
                }
            }
        }
        // Goes through the new sink, so the path shows in the previous sink and in the file
        // itself.
        AppLog.i("DesktopLogging", "log file: ${file.absolutePath}")
    }
}
