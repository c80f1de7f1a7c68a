package app.alrinor.vpn.desktop.update

import java.io.File

/**
 * What the MSI wrote about its own run, kept separate from the OS calls so the log parsing can be
 * tested on its own.
 */
object MsiLog {

    /** `ERROR_INSTALL_ALREADY_RUNNING`: another installation is already in progress. */
    const val ALREADY_RUNNING = 1618

    /**
     * The exit code Windows Installer writes for itself into its log.
     *
     * The encoding is chosen by BOM: a UTF-16LE byte order mark selects UTF-16LE, anything else
     * is read as single-byte text. The last occurrence of the line wins.
     *
     * Returns null when the file cannot be read or the line is absent, so the caller can say "unknown" instead of inventing a reason.
     */
    fun exitCode(log: File): Int? {
        val bytes = runCatching { log.readBytes() }.getOrNull() ?: return null
        // Only the FF FE mark is recognised; a big-endian or mark-less UTF-16 log decodes with
        // interleaved NULs, so the pattern fails and null is returned.
        val bom = bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()
        val text = if (bom) {
            String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        } else {
            String(bytes, Charsets.ISO_8859_1)
        }
        // Example: "returning 1603" followed later by "returning 0" yields 0; a digit run beyond
        // Int range yields null.
        return RETURNING.findAll(text).lastOrNull()?.groupValues?.get(1)?.toIntOrNull()
    }

    private val RETURNING = Regex("""MainEngineThread is returning (\d+)""")
}
