package app.alrinor.vpn.desktop

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.logging.LogRedaction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Локальное хранение и отправка crash-репортов с десктопа.
 * Репорт сразу пишется в файл и отправляется на сервер в фоне после [attach],
 * если пользователь разрешил crash-репорты.
 */
object CrashReports {
    private const val TAG = "CrashReports"
    private const val MAX_PENDING = 10
    private const val MAX_STACK = 16_000
    private const val MAX_MESSAGE = 1_000
    private const val MAX_SHORT = 200

    @Serializable
    data class CrashReport(
        val platform: Int,
        @SerialName("version_name") val versionName: String,
        @SerialName("version_code") val versionCode: Int,
        val os: String,
        val thread: String,
        val fatal: Boolean,
        @SerialName("exception_type") val exceptionType: String,
        val message: String?,
        @SerialName("stack_trace") val stackTrace: String,
    )

    private val json = Json { encodeDefaults = true }
    private val jsonType = "application/json".toMediaType()
    private val directory: File get() = File(DesktopPaths.appDataDir, "crashes")

    /** Записывает репорт в файл. Ошибки записи только логируются, наружу не бросаются. */
    fun record(thread: Thread, error: Throwable, fatal: Boolean) {
        // Throwable is caught here, including failures in build, so recording a crash never throws
        // a second error to the caller.
        @Suppress("TooGenericExceptionCaught")
        try {
            val report = build(threadName = thread.name, error = error, fatal = fatal)
            directory.mkdirs()
            val file =
                File(
                    directory,
                    "${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}.json",
                )
            file.writeText(json.encodeToString(CrashReport.serializer(), report))
            // Храним не больше MAX_PENDING последних репортов, старые удаляем.
            pending().dropLast(MAX_PENDING).forEach { it.delete() }
        } catch (error: Throwable) {
            AppLog.w(TAG, "could not save the crash report", error)
        }
    }

    // Пишется в attach, читается из потока отправки.
    @Volatile
    private var sender: Sender? = null

    /** Подключает отправщик к HTTP-клиенту и адресу сервера и сразу отправляет накопленное. */
    fun attach(
        client: OkHttpClient,
        baseUrl: String,
        enabled: () -> Boolean,
    ) {
        sender = Sender(
            client = client.newBuilder().callTimeout(15, TimeUnit.SECONDS).build(),
            url = baseUrl.toHttpUrl().resolve("api/v1/app/crash").toString(),
            enabled = enabled,
        )
        sendPendingAsync()
    }

    /** Отправляет накопленные репорты в фоновом daemon-потоке. */
    fun sendPendingAsync(): Thread = thread(isDaemon = true, name = "crash-reports") {
        sendPending()
    }

    /**
     * Synchronized so that overlapping sendPendingAsync threads never post the same file twice.
     */
    @Synchronized
    fun sendPending() {
        // Before attach, reports stay on disk untouched.
        val sender = sender ?: return
        val files = pending()
        if (files.isEmpty()) return
        if (!sender.enabled()) {
            // Пользователь не разрешил - не копим и не шлём, только убираем то, что наработалось.
            files.forEach { it.delete() }
            return
        }
        for (file in files) {
            val sendStatus: Int
            try {
                val request = Request.Builder().url(sender.url)
                    .post(file.readText().toRequestBody(jsonType)).build()
                sender.client.newCall(request).execute().use { sendStatus = it.code }
            } catch (error: Throwable) {
                // Сеть не поднялась или файл не прочитался - попробуем позже.
                // НЕ удаляем файл: это не сервер отверг, а мы не дошли.
                AppLog.i(TAG, "crash report not sent, will retry later: ${error.javaClass.simpleName}")
                // Return rather than continue, so the rest of the queue waits too, and the next
                // run starts again from this same oldest file.
                return
            }
            // Всё, что не 2xx и не 4xx (например 5xx), а также 429 - транзиентное, ретраим;
            // остальные 4xx - перманентный отказ, файл чистим, иначе он навечно застрянет в очереди.
            val transient = sendStatus !in 200..299 && (sendStatus !in 400..499 || sendStatus == 429)
            if (transient) {
                AppLog.i(TAG, "crash report not sent (HTTP $sendStatus), will retry later")
                // Example: 503, 429 and 302 keep the file; 400 and 404 delete it.
                return
            }
            // Успех или перманентный 4xx - файл удаляем.
            if (sendStatus !in 200..299) AppLog.w(TAG, "crash report rejected with HTTP $sendStatus, dropped")
            file.delete()
        }
        AppLog.i(TAG, "crash reports sent: ${files.size}")
    }

    internal fun build(
        threadName: String,
        error: Throwable,
        fatal: Boolean,
    ): CrashReport = CrashReport(
        platform = when (DesktopPlatform.current) {
            DesktopPlatform.Os.WINDOWS -> 3
            DesktopPlatform.Os.MACOS -> 4
            DesktopPlatform.Os.LINUX -> 5
        },
        versionName = DesktopBuildConfig.VERSION_NAME,
        versionCode = DesktopBuildConfig.VERSION_CODE,
        os = "${System.getProperty("os.name")} ${System.getProperty("os.version")}".take(MAX_SHORT),
        thread = threadName.ifBlank { "unnamed" }.take(MAX_SHORT),
        fatal = fatal,
        exceptionType = error.javaClass.name.take(MAX_SHORT),
        message = error.message?.let { LogRedaction.redactLine(it).take(MAX_MESSAGE) },
        stackTrace = error.stackTraceToString()
            .lineSequence().joinToString("\n") { LogRedaction.redactLine(it) }.take(MAX_STACK),
    )

    /**
     * Names start with the epoch millis, so sorting by name lists the oldest first. A missing
     * directory makes listFiles return null, which gives an empty list.
     */
    private fun pending(): List<File> =
        directory.listFiles { file -> file.name.endsWith(".json") }
            ?.sortedBy { file -> file.name } ?: emptyList()

    private class Sender(val client: OkHttpClient, val url: String, val enabled: () -> Boolean)
}
