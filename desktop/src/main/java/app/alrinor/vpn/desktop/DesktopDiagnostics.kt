/*
 * Builds a diagnostic copy of the logs. The rotated UI log, the current UI log and the
 * tunnel-service logs from the resources directory are merged line by line through LogRedaction
 * into one timestamped file in a "diagnostics" folder next to the UI log. That copy is handed out
 * in one of two ways: as a ProblemReport with a plain-text header, or through the user's mail
 * client. For mail, the path is copied to the clipboard, the file is shown in the file manager and
 * a mailto link is opened. Each export first empties the folder. A missing log or a failed write
 * yields null rather than an exception.
 */
package app.alrinor.vpn.desktop

import app.alrinor.vpn.desktop.ui.openUrl
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.logging.LogRedaction
import app.alrinor.vpn.support.ProblemReport
import app.alrinor.vpn.support.problemReportOf

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DesktopDiagnostics {

    private const val TAG = "Diagnostics"

    /**
     * File names have second precision, so they sort chronologically.
     */
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    private val collectedAt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z")

    /** Пакет для прямой отправки. null — данных для отчёта ещё нет. */
    fun problemReport(): ProblemReport? {
        // writeCopy returns null both when there are no logs and when writing fails, so no report
        // is built in either case.
        val file = writeCopy() ?: return null
        return problemReportOf(header(), file)
    }

    /** Собирает копию журнала и открывает письмо с ней во внешнем почтовом клиенте. */
    suspend fun exportForMail(): File? {
        // Only the file work runs on the IO dispatcher. The clipboard, reveal and mailto steps run
        // in the caller's context.
        val file = withContext(Dispatchers.IO) { writeCopy() } ?: return null
        // mailto не передаёт вложение, поэтому кладём путь в буфер обмена и показываем файл в папке.
        copyToClipboard(file.absolutePath)
        reveal(file)
        openUrl(mailto(file))
        return file
    }

    /** Склеивает ui-журнал и журналы туннельного процесса в один файл для приложения/письма. */
    private fun writeCopy(): File? {
        // Sources are computed once, so the logged file count matches what was actually merged.
        val sources = sources()
        if (sources.isEmpty()) {
            AppLog.i(TAG, "diagnostics: no log file to export yet")
            return null
        }

        return runCatching {
            val outputDir = File(DesktopLogging.logFile().parentFile, "diagnostics")
            outputDir.mkdirs()
            // Прошлые выгрузки удаляются, чтобы каталог не копил файлы на диске.
            outputDir.listFiles()?.forEach { it.delete() }

            val output =
                File(outputDir, "alrinor-log-${stamp.format(LocalDateTime.now())}.txt")
            // The order of the sources is preserved: the older rotated UI log comes first, then
            // the current UI log, then the tunnel logs. Each line is redacted on its own.
            output.bufferedWriter().use { writer ->
                sources.forEach { source ->
                    source.bufferedReader().useLines { lines ->
                        lines.forEach { line ->
                            writer.appendLine(LogRedaction.redactLine(line))
                        }
                    }
                }
            }
            output
        }
            .onFailure { error ->
                AppLog.w(TAG, "diagnostics: preparing the log copy failed", error)
            }
            .getOrNull()
            ?.also { output ->
                AppLog.i(TAG, "diagnostics: exported ${output.length()} bytes from ${sources.size} file(s)")
            }
    }

    /** Что видно адресату до вложения: версия, система, когда собран. */
    private fun header(): String = buildString {
        // The same header feeds both the ProblemReport and the mail body.
        appendLine("AlriNor VPN ${DesktopBuildConfig.VERSION_NAME} (desktop)")
        appendLine("${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})")
        appendLine("Журнал собран ${ZonedDateTime.now().format(collectedAt)}")
        appendLine()
        appendLine("Идентификаторы в журнале укорочены, локальный адрес устройства скрыт.")
    }

    internal fun mailto(file: File): String {
        // URLEncoder turns spaces into "+" and a literal "+" into "%2B", so the replace only
        // affects spaces. For example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
        fun encode(text: String): String =
            URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20")

        val subject = "AlriNor VPN — журнал ${DesktopBuildConfig.VERSION_NAME} (${System.getProperty("os.name")})"
        val body = header() + "\nФайл журнала для вложения: ${file.absolutePath}\n"
        return "mailto:support@mail.example" +
            "?subject=${encode(subject)}&body=${encode(body)}"
    }

    private fun sources(): List<File> {
        val uiLog = DesktopLogging.logFile()
        // The rotated log is the UI log name plus ".1".
        val rotated = File(uiLog.parentFile, "${uiLog.name}.1")
        val tunnelLogs =
            System.getProperty("compose.application.resources.dir")
                ?.let { File(it) }
                ?.listFiles { file ->
                    file.isFile &&
                        file.name.startsWith("alrinor-tunnel-service") &&
                        file.name.endsWith(".log")
                }
                ?.sortedBy { it.name }
                ?: emptyList()

        // Missing or empty files are dropped, so an empty list means there is nothing to export.
        return (listOf(rotated, uiLog) + tunnelLogs).filter { file -> file.isFile && file.length() > 0L }
    }

    private fun copyToClipboard(text: String) {
        // Clipboard failures are swallowed, so the export continues.
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    }

    private fun reveal(file: File) {
        runCatching {
            if (DesktopPlatform.current == DesktopPlatform.Os.WINDOWS) {
                // /select не запускает файл, а показывает его выделенным в папке — этого достаточно,
                // чтобы перетащить в окно письма.
                ProcessBuilder("explorer.exe", "/select,", file.absolutePath).start()
                // runCatching is inline, so this return leaves reveal itself.
                return
            }
            if (!Desktop.isDesktopSupported()) return
            val desktop = Desktop.getDesktop()
            // Selecting the file in its folder is preferred. Otherwise the parent folder is
            // opened. If neither action is supported, nothing happens.
            when {
                desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR) ->
                    desktop.browseFileDirectory(file)
                desktop.isSupported(Desktop.Action.OPEN) ->
                    file.parentFile?.let(desktop::open)
            }
        }
    }
}
