package app.alrinor.vpn.support

/** Holds the gzipped log bytes in memory. */
class ProblemReport(
    val header: String,
    val fileName: String,
    val gzippedLog: ByteArray,
)
