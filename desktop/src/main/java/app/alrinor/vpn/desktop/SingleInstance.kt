package app.alrinor.vpn.desktop

import app.alrinor.vpn.logging.AppLog
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.util.UUID

/**
 * ENG: Single-instance guard for the GUI, using an exclusive file lock. If another instance
 * ENG: already holds the data directory's lock, [acquire] returns false and the second instance
 * ENG: can [signalRunningInstance] to bring the running window to the front. The running
 * ENG: instance's [acquire] also starts the loopback activation [listener]. All IPC is
 * ENG: best-effort: a listener failure never prevents the GUI from starting.
 * ---
 * RU: Single-instance-страж для GUI на эксклюзивной файловой блокировке. Если другой
 * RU: экземпляр уже держит lock data-каталога, [acquire] возвращает false, и второй
 * RU: экземпляр может вызвать [signalRunningInstance], чтобы вывести работающее окно на
 * RU: передний план. [acquire] в работающем экземпляре ещё стартует loopback-[listener]
 * RU: активации. Весь IPC best-effort: сбой listener-а никогда не мешает запуску GUI.
 */
internal object SingleInstance {
    private const val TAG = "SingleInstance"
    private const val ACTIVATE = "activate"
    private const val ACK = "ok"

    private const val CONNECT_TIMEOUT_MS = 400
    private const val READ_TIMEOUT_MS = 600

    private var channel: FileChannel? = null
    private var lock: FileLock? = null
    private var listener: ServerSocket? = null

    // ENG: What to do when a second instance asks us to show our window.
    // ---
    // RU: Что делать, когда второй экземпляр просит показать наше окно.
    @Volatile
    private var activateHandler: (() -> Unit)? = null

    /**
     * ENG: The app data directory, created if missing.
     * ---
     * RU: Data-каталог приложения; создаётся, если его нет.
     */
    internal fun dataDir(): File = DesktopPaths.appDataDir.also { it.mkdirs() }

    internal fun endpointFile(): File = File(dataDir(), "ui-activate")

    /**
     * ENG: Takes the exclusive instance lock and starts listening for activation pings.
     * ENG: `signalRunningInstance` pings arriving here are handed to the [activateHandler].
     * ---
     * RU: Берёт эксклюзивную lock-у экземпляра и начинает слушать activation ping-запросы.
     * RU: Приходящие сюда `signalRunningInstance` ping-и передаются [activateHandler]-у.
     */
    fun acquire(): Boolean {
        // Any exception here, such as an unwritable data directory, reports the lock as held. Two
        // instances can then run side by side, but the GUI always starts.
        return runCatching {
            val dir = dataDir()
            val ch = RandomAccessFile(File(dir, "app.lock"), "rw").channel
            val l = ch.tryLock()
            if (l == null) {
                // Another process holds the lock. Closing our channel frees only our file handle
                // and leaves that lock in place.
                ch.close()
                false // ENG: another instance holds it / means: currently open in another instance
            } else {
                // The lock lives only while this channel stays open. Both are kept for the life of
                // the process, and the OS releases the lock when the process exits.
                channel = ch
                lock = l
                listener = startListener(endpointFile()) { activateHandler?.invoke() }
                true
            }
        }.getOrElse { true } // ENG: on errors fail open — never block running the GUI over a guard
    }

    /** ENG: Hands [handler] to the activation [listener]; run on activation pings off-main. */
    fun onActivate(handler: (() -> Unit)?) {
        activateHandler = handler
    }

    /**
     * ENG: Pings the already-running instance (reads its [endpointFile] endpoint and sends an
     * ENG: activation request).
     *
     * @return true if the running instance acknowledged the request
     * ---
     * RU: Пингует уже работающий экземпляр (читает его [endpointFile]-endpoint и шлёт запрос
     * RU: активации).
     *
     * @return `true`, если работающий экземпляр подтвердил запрос
     */
    fun signalRunningInstance(): Boolean = signal(endpointFile())

    /** One running-instance endpoint parsed from the endpoint file: `<port> <token>`. */
    data class Endpoint(val port: Int, val token: String) {

        /** Serialises this endpoint to the 127.0.0.1-endpoint file format `<port> <token>`. */
        fun serialize(): String = "$port $token"

        companion object {
            /** Parses the file [text] back to an endpoint, or null when malformed. */
            fun parse(text: String?): Endpoint? {
                // Any whitespace run separates the fields, so "51234   abc" becomes ["51234",
                // "abc"]. Blank text yields [""], which is rejected by the size check.
                val parts = text?.trim()?.split(Regex("\\s+")) ?: return null
                if (parts.size != 2) return null
                val port = parts[0].toIntOrNull() ?: return null
                // Zero or out-of-range ports are rejected before any connect attempt.
                if (port !in 1..65535) return null
                val token = parts[1].ifEmpty { return null }
                return Endpoint(port, token)
            }
        }
    }

    // ENG: ── Loopback listener ───────────────────────────────────────────────
    // ---
    // RU: ── Loopback-listener ────────────────────────────────────────────────

    /**
     * ENG: Binds an ephemeral port on 127.0.0.1, publishes `<port> <token>` at
     * ENG: [file], and serves activation requests, invoking [onActivate] for each.
     * ENG: Best-effort: on failure logs it and returns null — single-instance then degrades
     * ENG: to the pure lock behaviour. [acquire] keeps the returned socket in [listener].
     * ---
     * RU: Биндит ephemeral-порт на 127.0.0.1, публикует `<port> <token>` в
     * RU: [file] и отвечает на activation-запросы, вызывая [onActivate] для
     * RU: каждого. Best-effort: при сбое логирует и возвращает null — single-instance
     * RU: тогда деградирует до чистого lock-поведения. [acquire] хранит возвращённый
     * RU: socket в [listener].
     */
    internal fun startListener(file: File, onActivate: () -> Unit): ServerSocket? =
        runCatching {
            // Port 0 lets the OS pick a free port. Binding to loopback keeps other hosts from
            // connecting. The backlog of 8 bounds queued pings.
            val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
            // A fresh random token each run means only a process that can read the endpoint file
            // can trigger activation.
            val endpoint = Endpoint(server.localPort, UUID.randomUUID().toString())
            file.parentFile?.mkdirs()
            file.writeText(endpoint.serialize())
            file.deleteOnExit() // ENG: best-effort; a stale file only makes signal return false
            Thread {
                while (true) {
                    // Once accept fails, for example because the socket was closed, the thread
                    // ends and never restarts.
                    val socket = try { server.accept() } catch (t: Throwable) { return@Thread }
                    // Requests are served one at a time on this thread, so a silent peer stalls
                    // the queue for up to the read timeout. A single failure is logged and the
                    // loop continues.
                    runCatching { serve(socket, endpoint.token, onActivate) }
                        .onFailure { AppLog.w(TAG, "activation request failed", it) }
                }
            }.apply {
                // As a daemon thread, this loop never keeps the JVM alive after the GUI exits.
                isDaemon = true
                name = "alrinor-ui-activate"
            }.start()
            AppLog.i(TAG, "activation listener on 127.0.0.1:${server.localPort}")
            server
        }.onFailure { AppLog.w(TAG, "activation listener unavailable", it) }
            .getOrNull()

    private fun serve(socket: Socket, token: String, onActivate: () -> Unit) {
        socket.use { s ->
            s.soTimeout = READ_TIMEOUT_MS
            val input = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
            val line = input.readLine()?.trim() ?: return
            // The whole trimmed line must match exactly. For example, "activate 1f0c…" is accepted
            // only with this run's token.
            if (line != "$ACTIVATE $token") return // ENG: wrong token — refuse, never ack
            val out = BufferedWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8))
            out.write(ACK); out.newLine(); out.flush()
            // ENG: Ack immediately; activation is best-effort and must not keep the peer waiting.
            runCatching(onActivate).onFailure { AppLog.w(TAG, "activation handler failed", it) }
        }
    }

    // ---------------------------------------------------------------- loopback client

    /**
     * Connects to the endpoint in [file] and requests activation, returning true only when it was
     * acknowledged.
     */
    internal fun signal(file: File): Boolean {
        // A missing, unreadable or malformed endpoint file returns false without opening a socket.
        val endpoint = runCatching { file.takeIf { it.isFile }?.readText() }.getOrNull()
            ?.let { Endpoint.parse(it) } ?: return false
        return runCatching {
            Socket().use { s ->
                s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), endpoint.port), CONNECT_TIMEOUT_MS)
                s.soTimeout = READ_TIMEOUT_MS
                val out = BufferedWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8))
                out.write("$ACTIVATE ${endpoint.token}"); out.newLine(); out.flush()
                val input = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
                // A peer that closes without replying, as on a token mismatch, gives null and so
                // returns false.
                input.readLine()?.trim() == ACK
            }
        }.getOrDefault(false)
    }
}
