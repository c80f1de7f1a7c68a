package app.alrinor.vpn.desktop.update

import app.alrinor.vpn.logging.AppLog
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The updater's own log file.
 *
 * Every line is also passed to [AppLog]. One line per call, timestamped.
 *
 * Logging must never be able to take down the job doing the work, so every
 * failure here is swallowed — and the log refuses to follow a reparse point,
 * so a link in the folder cannot turn "append a line" into "append to an
 * arbitrary file".
 */
class UpdateLog(
    private val file: File,
    /** Tells whether a path is a reparse point; such paths are never written. */
    private val isReparsePoint: (File) -> Boolean,
) : (String) -> Unit {

    private val timestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    /**
     * One lock per instance keeps a roll-over and an append from interleaving between callers.
     */
    @Synchronized
    override fun invoke(line: String) {
        AppLog.i("ServiceUpdater", line)
        runCatching {
            val dir = file.parentFile
            // The mkdirs result is ignored: if it fails, the write below throws and the line is
            // dropped.
            if (!dir.isDirectory) dir.mkdirs()
            // Returns from invoke, since runCatching is inline; the line has already reached
            // AppLog.
            if (isReparsePoint(dir) || isReparsePoint(file)) return   // never chase a link

            // length() is 0 for a missing file, so a first write never rolls. The limit is 524288
            // bytes.
            if (file.length() > MAX_BYTES) {
                // One generation, not a log framework: the point is to look at
                // the last failure, not to keep history.
                val rolled = File(dir, "${file.name}.1")
                // If `.1` is a link, nothing rolls and the file keeps growing.
                if (!isReparsePoint(rolled)) {
                    rolled.delete()
                    file.renameTo(rolled)
                }
            }
            // NOFOLLOW covers the window between the checks above and this
            // write: if the name has become a link since, the open refuses
            // instead of following.
            Files.write(file.toPath(),
                "${LocalDateTime.now().format(timestamp)} $line\n".toByteArray(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND, LinkOption.NOFOLLOW_LINKS)
        }
    }

    private companion object {
        /** Size above which the log is rolled over to a single `.1` file. */
        const val MAX_BYTES = 512L * 1024
    }
}
