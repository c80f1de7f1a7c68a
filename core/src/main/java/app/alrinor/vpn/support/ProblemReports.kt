package app.alrinor.vpn.support

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.GZIPOutputStream

/** Gzips the whole log file into memory and names it after the log with a `.gz` suffix. */
fun problemReportOf(header: String, log: File): ProblemReport {
    val packed = ByteArrayOutputStream()
    // Closing gzip writes its trailer, so toByteArray must come after this block.
    GZIPOutputStream(packed).use { gzip -> FileInputStream(log).use { input -> input.copyTo(gzip) } }
    return ProblemReport(header, "${log.name}.gz", packed.toByteArray())
}
