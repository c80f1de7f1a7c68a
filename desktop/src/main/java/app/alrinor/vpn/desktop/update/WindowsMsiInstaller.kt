/*
 * Applies a Windows self-update by downloading the release MSI, checking its SHA-256 and, when a
 * signer certificate pin is set, its Authenticode signer hash, then starting msiexec and ending
 * this process. downloadAndInstall runs these steps in order on the IO dispatcher and stops at the
 * first failure with a distinct Failed code. The launcher, exit hook and signature reader are
 * constructor parameters, so a caller can swap them without spawning processes or exiting. The
 * companion functions keep no shared state and can be called directly.
 */
package app.alrinor.vpn.desktop.update

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.update.ApkInstallMeta
import app.alrinor.vpn.update.ApkInstaller
import app.alrinor.vpn.update.InstallOutcome
import java.io.File
import java.security.MessageDigest
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Windows self-update applier: download release `.msi` -> SHA-256 (+
 * Authenticode signer check when a cert pin is given) -> `msiexec /i`
 * -> exit this instance so the installer can replace the files it has locked.
 */
class WindowsMsiInstaller(
    private val httpClient: OkHttpClient,
    private val downloadDir: File = File(System.getProperty("java.io.tmpdir"), "AlriNorVPN"),
    private val launcher: (File) -> Unit = { defaultLaunch(it) },
    private val onInstallLaunched: () -> Unit = { scheduleExit() },
    private val authenticodeReader: (File) -> String? = { authenticodeCertSha256(it) },
) : ApkInstaller {
    // Reported as always supported; no platform or privilege check is made before installing.
    override val isSelfInstallSupported: Boolean = true

    override val isInstallPermissionGranted: Boolean = true // no per-app runtime permission on desktop

    override suspend fun downloadAndInstall(meta: ApkInstallMeta, onProgress: (Float) -> Unit): InstallOutcome =
        withContext(Dispatchers.IO) {
            // Any download error, including a non-2xx status or an empty file, is caught and
            // reported as download_failed rather than thrown to the caller.
            val msi = try {
                download(meta, onProgress)
            } catch (t: Throwable) {
                AppLog.w(TAG, "update download failed", t)
                return@withContext InstallOutcome.Failed("download_failed")
            }
            // A rejected file is deleted so a bad download is not left in the temp folder.
            if (!verify(msi, meta)) {
                AppLog.w(TAG, "update verification failed: sha256/signature mismatch (file=${msi.length()}B)")
                msi.delete()
                return@withContext InstallOutcome.Failed("verification_failed")
            }
            // If the launcher throws, onInstallLaunched is never reached, so this instance keeps
            // running and reports install_failed.
            try {
                launcher(msi)
            } catch (t: Throwable) {
                AppLog.w(TAG, "msiexec launch failed", t)
                return@withContext InstallOutcome.Failed("install_failed")
            }
            AppLog.i(TAG, "msiexec launched; exiting to release file locks")
            // With the default hook the process exits about 1.5 s later on another thread, so
            // Started still reaches the caller first.
            onInstallLaunched()
            InstallOutcome.Started
        }

    private fun download(meta: ApkInstallMeta, onProgress: (Float) -> Unit): File {
        downloadDir.mkdirs()
        // The file name is keyed by versionCode, for example update-42.msi, so a retry for the
        // same version reuses and overwrites that path.
        return download(
            httpClient = httpClient,
            url = meta.apkUrl,
            target = File(downloadDir, "update-${meta.versionCode}.msi"),
            onProgress = onProgress,
        )
    }

    private fun verify(msi: File, meta: ApkInstallMeta): Boolean =
        verifyRelease(msi, meta.apkSha256, meta.signingCertSha256, authenticodeReader)

    companion object {
        const val TAG = "AlriNorUpdate"

        /**
         * Streams [url] into [target], reporting coarse 0..1 progress.
         * @throws IllegalStateException on non-2xx, an empty body or a
         * zero-byte result.
         */
        fun download(
            httpClient: OkHttpClient,
            url: String,
            target: File,
            onProgress: (Float) -> Unit,
        ): File {
            // Removing any earlier file means the final size check cannot pass on leftover bytes
            // from a previous attempt.
            if (target.exists()) target.delete()
            val request = Request.Builder().url(url).build()
            httpClient.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "http_${response.code}" }
                val body = response.body ?: error("empty_body")
                // contentLength is -1 when the server gives no length; then no partial progress is
                // reported, only the final 1f.
                val total = body.contentLength()
                var read = 0L
                body.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buf = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                        while (true) {
                            val n = input.read(buf)
                            if (n == -1) break
                            output.write(buf, 0, n)
                            read += n
                            // For example 4 MiB read of an 8 MiB body reports 0.5; the clamp keeps
                            // the value at 1 if more bytes arrive than declared.
                            if (total > 0) onProgress((read.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
                onProgress(1f)
            }
            check(target.exists() && target.length() > 0) { "download_file_missing" }
            return target
        }

        /**
         * Integrity gate: SHA-256 always; with a pinned cert the
         * Authenticode signature must name exactly that cert too
         * (no cert pin -> hash only).
         */
        fun verifyRelease(
            msi: File,
            sha256: String,
            signingCertSha256: String,
            authenticodeReader: (File) -> String?,
        ): Boolean {
            // The digest is lowercase hex, so the case-insensitive compare accepts an expected
            // hash written in either case.
            if (!sha256(msi).equals(sha256, ignoreCase = true)) return false
            // A blank pin means only the hash is checked.
            if (signingCertSha256.isNotBlank()) {
                // A null reader result, meaning unsigned, invalid or unreadable, rejects the file.
                val actual = authenticodeReader(msi) ?: return false
                if (!actual.equals(signingCertSha256, ignoreCase = true)) return false
            }
            return true
        }

        fun sha256(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                while (true) {
                    val n = input.read(buf)
                    if (n == -1) break
                    md.update(buf, 0, n)
                }
            }
            // Each byte is formatted as two unsigned hex digits, giving 64 characters in total.
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Signer certificate SHA-256 via Get-AuthenticodeSignature (a
         * "NotSigned"/invalid signature yields null here). Null also when
         * powershell cannot be run.
         */
        fun authenticodeCertSha256(msi: File): String? {
            // Doubling single quotes keeps the path intact inside the PowerShell single-quoted
            // literal, so a path containing it's becomes it''s.
            val path = msi.absolutePath.replace("'", "''")
            // A status other than Valid exits with code 1 before any hash is printed, so the
            // caller sees no output and returns null.
            val script = "\$s = Get-AuthenticodeSignature -LiteralPath '$path'; " +
                "if (\$s.Status -ne 'Valid') { exit 1 }; " +
                "\$s.SignerCertificate.GetCertHashString('SHA256')"
            return try {
                // The standard Windows directory is used when SystemRoot is not set.
                val powershell = File(
                    System.getenv("SystemRoot") ?: "C:\\Windows",
                    "System32\\WindowsPowerShell\\v1.0\\powershell.exe",
                )
                val process = ProcessBuilder(
                    powershell.path, "-NoProfile", "-NonInteractive", "-Command", script,
                ).redirectErrorStream(false).start()
                // Only stdout is read as the hash; stderr is not merged, so error text cannot be
                // mistaken for a hash.
                val out = process.inputStream.bufferedReader().readText().trim()
                process.waitFor()
                // Both a zero exit code and non-blank output are required; anything else yields
                // null.
                if (process.exitValue() == 0 && out.isNotBlank()) out else null
            } catch (_: Throwable) {
                null
            }
        }

        fun defaultLaunch(msi: File) {
            // Detached: outlive this instance. msiexec shows its own UI (no /qn).
            ProcessBuilder("msiexec", "/i", msi.absolutePath)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }

        fun scheduleExit() {
            // The daemon thread does not keep the JVM alive if it ends sooner, and the delay lets
            // the caller finish handling Started before exit.
            Thread {
                // Short delay, then release our jars/exe so msiexec can replace them.
                Thread.sleep(1500)
                exitProcess(0)
            }.apply { isDaemon = true }.start()
        }
    }
}
